/*
 * Keeps a growing window of numeric values and looks for a split where the mean of the newer part
 * exceeds the mean of the older part by more than a bound that depends on the confidence value,
 * the window size and the variance. Callers append values with insertIntoWindow, call
 * detectChange, and then drop the oldest entries themselves through getDynamicWindow or
 * shrinkWindow.
 */
package data_generation;

import java.util.ArrayList;

public class ADWIN {

	/**
	 * Oldest value is at index 0; getDynamicWindow hands out this same list, so removals made by
	 * callers shrink the window.
	 */
	private ArrayList<Double> DynamicWindow = new ArrayList<Double>();
	private double conf;
	
	public ADWIN(double conf) {
		this.conf = conf;
	}
	
	public void insertIntoWindow(double value) {
		DynamicWindow.add(value);
	}
	
	public ArrayList<Double> getDynamicWindow() {
		return DynamicWindow;
	}

	/**
	 * Removes position - 1 values from the front; a position of 0 or 1 removes nothing.
	 */
	public void shrinkWindow(int position) {
		for(int index = 0; index < position - 1; index ++) {
			DynamicWindow.remove(0);
		}
	}
	
	public int detectChange() {
		int estimatedChangePoint = -1;
		int N = DynamicWindow.size();
		// Past the size cap a change is always reported, and it keeps only the newest 100 values;
		// for example, 3001 values give 2901.
		if(N > Demonstrate.MAX_WINDOW_SIZE)
			return N - 100;
		double lamdaBar = conf / N;
		int n1, n2;
		// With fewer than five values no split is tried and -1 is returned.
		for(int i = 2; i < (N - 2); i ++) {
			// First sub-window is [0, n1], second is [n1 + 1, N - 1] with n2 + 1 elements
			n1 = i;
			n2 = N - i - 2;
			// For example, N = 10 and i = 2 give sub-window sizes 3 and 7, so m = 1/(1/3 + 1/7) =
			// 2.1.
			double m = 1.0 / (((double)1 / (n1 + 1)) + ((double)1 / (n2 + 1)));
			double threshold = Math.sqrt((2.0 * Math.log(2.0 / lamdaBar) * calculateVariance(0, N - 1)) / m) + ((2.0 * Math.log(2.0 / lamdaBar)) / (3 * m));
			double mu1 = calculateMean(0, n1);
			double mu2 = calculateMean(n1 + 1, N - 1);
			// Only a rise in the mean counts. The returned index is the size of the first
			// sub-window, which is the number of oldest values to drop.
			if(mu1 < mu2 && mu2 - mu1 > threshold) {
				estimatedChangePoint = n1 + 1;
				System.out.println("Estimated Changepoint is " + estimatedChangePoint);
				break;
			}
		}
		
		return estimatedChangePoint;
	}
	
	// Computed over the inclusive range [from, to] 
	public double calculateMean(int from, int to) {
		double sum = 0;
		for(int i = from; i <= to; i ++) {
			sum = sum + DynamicWindow.get(i);
		}
		return sum / (to - from + 1);
	}
	
	// Computed over the inclusive range [from, to] 
	public double calculateVariance(int from, int to) {
		double sumOfSquares = 0;
		double mean = calculateMean(from, to);
		for(int i = from; i <= to; i ++) {
			sumOfSquares += (DynamicWindow.get(i) - mean) * (DynamicWindow.get(i) - mean);
		}
		return sumOfSquares / (to - from + 1);
	}
}
