/*
 * Detects a drop in a window of values by scanning candidate split points and scoring the later
 * segment with a log-likelihood ratio, and main serves the detector to Python through a Py4J
 * gateway. detectTargetChange fits beta distributions to each side by matching mean and variance,
 * and detectSourceChange uses binomials built from the segment means. Both return the best split
 * when its score reaches -ln(sensitivity) and -1 when none does. They return 0 when the window
 * exceeds maxWindowSize, or when it is longer than 2·cushion and its mean has fallen to
 * confcutoff.
 */
package python;

import java.util.ArrayList;

import org.apache.commons.math.distribution.BetaDistributionImpl;
import org.apache.commons.math.distribution.BinomialDistributionImpl;

import py4j.GatewayServer;

public class ChangeDetection_py {
	private double gamma;
	private double sensitivity;	
	private int maxWindowSize;
	private int cushion;
	private double confcutoff;
	public ChangeDetection_py(double gamma, double sensitivity, int maxWindowSize, int cushion, double confcutoff) {
		this.gamma = gamma;
		this.sensitivity = sensitivity;
		this.maxWindowSize = maxWindowSize;
		this.cushion = cushion;
		this.confcutoff = confcutoff;
	}
	/**
	 * The range from..to is inclusive, so the count is to-from+1.
	 */
	public double calculateListMean(ArrayList<Double> list, int from, int to) {
		  double sum = 0.0;
		  for(int i=from; i <= to; i++)
		      sum+=list.get(i);
		  return sum/(to-from+1);
	}
	/**
	 * Population variance (divides by the count, not count-1), and -1.0 as sampleMean makes it
	 * compute the mean itself. For example, {0.8, 0.6} has mean 0.7 and variance 0.01.
	 */
	public double calculateListVariance(ArrayList<Double> list, int from, int to, double sampleMean) {
		double sumOfSquares = 0.0;
		if(sampleMean == -1.0){
			sampleMean = calculateListMean(list, from, to);
		}
		for(int i=from; i <= to; i++) {
			sumOfSquares += (list.get(i)- sampleMean) * (list.get(i)- sampleMean);
		}
		return sumOfSquares/(to-from+1);
	}
	/**
	 * Method-of-moments alpha: c = m(1-m)/v - 1 and alpha = m·c, where -1.0 for m or v means
	 * compute it. For m 0.7 and v 0.01, c = 20 and alpha = 14.
	 */
	public double calcBetaDistAlpha(ArrayList<Double> list, int from, int to, double sampleMean, double sampleVariance) {
		if(sampleMean == -1.0) {
			sampleMean = calculateListMean(list, from, to);
		}
		if(sampleVariance == -1.0) {
			sampleVariance = calculateListVariance(list, from, to, sampleMean);
		}
		double c = ((sampleMean * (1-sampleMean))/sampleVariance) - 1;
		return sampleMean * c;
	}
	/**
	 * Beta = alpha(1-m)/m, matched to the alpha above; alpha 14 with m 0.7 gives 6.
	 */
	public double calculateBetaDistBeta(ArrayList<Double> list, double alphaPreChange, int from, int to, double sampleMean) {
		if(sampleMean == -1.0) {
			sampleMean = calculateListMean(list, from, to);
		}
		return alphaPreChange * ((1/sampleMean) -1);
	}
	
	public int detectTargetChange(ArrayList<Double> slidingWindow) throws Exception {
		int estimatedChangePoint = -1; // -1 means there is no change point
		int N = slidingWindow.size();
		// The margin grows with the window: N 100 and gamma 0.5 give floor(10) = 10, so with a
		// configured cushion of 5, splits run over k = 10..90.
		int cushion = Math.max(this.cushion, (int)Math.floor(Math.pow(N, gamma)));
		// The scan runs only while N is within maxWindowSize and the window is either still short
		// (at most 2·cushion) or has a mean above confcutoff. Otherwise control falls to the
		// messages below.
		if(N <= maxWindowSize && ((N <= (2*cushion)) || !(calculateListMean(slidingWindow, 0, N-1)<=confcutoff))) {
			// Sensitivity 0.05 gives a threshold of -ln 0.05 ≈ 3.0 for the best score.
			double threshold = -Math.log(this.sensitivity); 
			double w = 0.0;
			int kAtMaxW = -1;
			for(int k=cushion; k <= N-cushion; k++) {
				double xbar0 = calculateListMean(slidingWindow, 0, k-1);
				double var0 = calculateListVariance(slidingWindow, 0, k-1, xbar0);
				double xbar1 = calculateListMean(slidingWindow, k, N-1);
				double var1 = calculateListVariance(slidingWindow, k, N-1, xbar1);
				// Only splits whose later mean is at most 90% of the earlier one are scored, so
				// rises are never reported.
				if(xbar1 <= 0.9*xbar0) {
					/*k is change point location with log-likelihood value skn */
					double skn = 0.0;
					double alphaPreChange = calcBetaDistAlpha(slidingWindow, 0, k-1, xbar0, var0);
					double betaPreChange = calculateBetaDistBeta(slidingWindow, alphaPreChange, 0, k-1, xbar0);
					double alphaPostChange = calcBetaDistAlpha(slidingWindow, k, N-1, xbar1, var1);
					double betaPostChange = calculateBetaDistBeta(slidingWindow, alphaPostChange, k, N-1, xbar1);
					
					BetaDistributionImpl preBetaDist = new BetaDistributionImpl(alphaPreChange,betaPreChange);
					BetaDistributionImpl postBetaDist = new BetaDistributionImpl(alphaPostChange,betaPostChange);
					
					// Calculate the log-likelihood statistic skn
					for(int i=k; i<N; i++) {
						try {
							double denom = preBetaDist.density(slidingWindow.get(i).doubleValue());
							// A zero pre-change density is replaced by 0.001 so the log ratio
							// stays finite.
							if(denom!=0)
								skn += Math.log(postBetaDist.density(slidingWindow.get(i).doubleValue())/denom);
							else
								skn += Math.log(postBetaDist.density(slidingWindow.get(i).doubleValue())/0.001);
						} catch (Exception e) {
							// A failing density call is printed and its term skipped, and the sum
							// carries on.
							e.printStackTrace();
							System.out.println("Error in calculating skn");
						}
					} // END of for(int i=k; i<N; i++) for each k
					// w starts at 0, so only positive scores are kept, and kAtMaxW stays -1 when
					// no split scores above zero.
					if(skn > w) {
						w = skn;
						kAtMaxW = k;                            
					}
				}				
			} // END of for(int k=cushion; k <= N-cushion; k++) 
			if(w >= threshold && kAtMaxW != -1) {
				estimatedChangePoint = kAtMaxW;
				System.out.println("Estimated change point is "+estimatedChangePoint+", detected at: "+N);
			}
			return estimatedChangePoint;
		}
		if(N > maxWindowSize) {
			System.out.println("Current target Window Size is: "+N+", which exceeds max limit, so update classifier");
		}
		if((N > (2*cushion)) && (calculateListMean(slidingWindow,0,N-1)<=confcutoff)) {
			System.out.println("Current target Window Size is: "+N+", But overall confidence fell below "+confcutoff+", so update classifier");
		}
		// 0 here means rebuild, as the messages say, and is kept apart from -1 for no change.
		return 0;
	}
	
	public int detectSourceChange(ArrayList<Double> slidingWindow) throws Exception {
		int estimatedChangePoint = -1; // -1 means there is no change point
		int N = slidingWindow.size();
		int cushion = Math.max(this.cushion,(int)Math.floor(Math.pow(N,gamma)));
		if(N <= maxWindowSize && ((N <= (2*cushion)) || !(calculateListMean(slidingWindow,0,N-1)<=confcutoff))) {
			double threshold = -Math.log(this.sensitivity);
			double w = 0.0;
			int kAtMaxW = -1;
			for(int k=cushion; k <= N-cushion; k++) {
				double xbar0 = calculateListMean(slidingWindow, 0, k-1);				
				double xbar1 = calculateListMean(slidingWindow, k, N-1);
				if(xbar1 <= 0.9*xbar0) {
					/*k is change point location with log-likelihood value skn */
					double skn = 0.0;							
					// Each segment is a binomial with the segment length as its trial count and
					// the segment mean as its success probability. The post-split values are
					// scored under both.
					BinomialDistributionImpl preBinDist = new BinomialDistributionImpl(k,xbar0);
					BinomialDistributionImpl postBinDist = new BinomialDistributionImpl(N-k,xbar1);
					// Calculate log-likelihood statistic skn
					for(int i=k; i<N; i++) {
						try {
							double denom = preBinDist.probability(slidingWindow.get(i).doubleValue());
							if(denom!=0)
								skn += Math.log(postBinDist.probability(slidingWindow.get(i).doubleValue())/denom);
							else
								skn += Math.log(postBinDist.probability(slidingWindow.get(i).doubleValue())/0.001);
							
						} catch (Exception e) {
							e.printStackTrace();
							System.out.println("Error in calculating skn");
						}
					} // END of for(int i=k; i<N; i++) for each k
					
					if(skn > w) {
						w = skn;
						kAtMaxW = k;                            
					}
				}				
			} // END of for(int k=cushion; k <= N-cushion; k++) 
			if(w >= threshold && kAtMaxW != -1) {
				estimatedChangePoint = kAtMaxW;
				System.out.println("Estimated change point is "+ estimatedChangePoint+", detected at: "+N+"\nValue of w: "+w+"\nValue of Threshold: "+threshold);
			}
			return estimatedChangePoint;
		}
		if(N > maxWindowSize) {
			System.out.println("Current Source Window Size is: "+N+", which exceeds max limit, so update classifier");
		}
		if((N > (2*cushion)) && (calculateListMean(slidingWindow,0,N-1)<=confcutoff)) {
			System.out.print("Current Source Window Size is: "+N+", But overall performance fell below "+confcutoff+", so update classifier");
		}
		return 0;
	}
	
    /**
     * The arguments come in order: gamma, sensitivity, maxWindowSize, cushion, confcutoff, port.
     * The detector becomes the gateway's entry point, so Python calls its methods through that
     * port.
     */
    public static void main(String[] args) {
    	double gamma = Double.parseDouble(args[0]);
    	double sensitivity = Double.parseDouble(args[1]);
    	int maxWindowSize = Integer.parseInt(args[2]);
    	int cushion = Integer.parseInt(args[3]);
    	double confcutoff = Double.parseDouble(args[4]);
    	int port = Integer.parseInt(args[5]);
        GatewayServer gs = new GatewayServer(
        		new ChangeDetection_py(gamma, sensitivity, maxWindowSize, cushion, confcutoff),
        		port);
        gs.start();
        System.out.println("Py4J Gateway started");
    }
}
