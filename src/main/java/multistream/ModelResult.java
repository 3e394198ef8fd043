/*
 * Immutable pair of a predicted label and the probability given to that label.
 */
package multistream;

public class ModelResult {
	private double predict;
	private double confidence;
	
	public ModelResult(double result, double confidence){
		this.predict = result;
		this.confidence = confidence;
	}
	
	public double getPrediction(){
		return this.predict;
	}
	
	public double getConfidence(){
		return this.confidence;
	}
}
