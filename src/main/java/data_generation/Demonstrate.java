/*
 * Runs a test-then-train loop: a Naive Bayes model built on an initial block classifies each later
 * instance, and each hit or miss goes into the shared ADWIN detector as 0 or 1. When the detector
 * returns a change point, that many of the oldest instances are removed from both the detector
 * window and the buffered training data. They are handed to data_generation_2, which appends them
 * as source and target stream files, and the model is rebuilt on the instances that remain. The
 * overall accuracy is printed at the end.
 */
package data_generation;

import java.io.BufferedWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

import weka.classifiers.bayes.NaiveBayes;
import weka.core.Instance;
import weka.core.Instances;
import weka.core.converters.ConverterUtils;

public class Demonstrate {

	/**
	 * Shared detector with confidence 0.1. Its window holds one entry per buffered training
	 * instance, in the same order, which is what lets a change point index both.
	 */
	public static ADWIN changeDetector = new ADWIN(0.1);
	public static int estimatedCP = 0;
	/**
	 * Read by ADWIN.detectChange as the window cap.
	 */
	public static int MAX_WINDOW_SIZE = 3000;
	
	public static void main(String[] args) throws Exception {

		int NUMTRAININST = 250;
		data_generation_2 genData = new data_generation_2();
		// args[0] is the input dataset and args[1] is the prefix for the generated stream files;
		// the class is taken to be the last attribute.
		ConverterUtils.DataSource dataSource = new ConverterUtils.DataSource(args[0]);
		Instances data = dataSource.getDataSet();
		data.setClassIndex(data.numAttributes() - 1);
		
		NaiveBayes naiveBayes = new NaiveBayes();
		// Train the initial Naive Bayes Model   
        Instances initialTrainData = new Instances(data, 1, NUMTRAININST);
        naiveBayes.buildClassifier(initialTrainData);
        
        double numberOfInstances = 0;
        double numberOfAccurates = 0;
        Instances trainData = null;
        for(int instNumber = NUMTRAININST + 1; instNumber < data.numInstances(); instNumber ++) {
        	double predictedClass = naiveBayes.classifyInstance(data.instance(instNumber));
        	numberOfInstances++;
            if(trainData == null) { // The model is rebuilt from trainData after each detected change
        		trainData = new Instances(data, instNumber, 1);
        		trainData.setClassIndex(trainData.instance(0).numAttributes() - 1); // Otherwise classIndex of trainData is -1 and gives error for "naiveBayes.buildClassifier(trainData)"
            }
        	else {
        		trainData.add(data.instance(instNumber));
        	}
            
            if (predictedClass == data.instance(instNumber).classValue())
            {
        		numberOfAccurates++;
        		changeDetector.insertIntoWindow(0);
            }
            else {
            	changeDetector.insertIntoWindow(1);
            }
            
            estimatedCP = changeDetector.detectChange();
            if(estimatedCP != -1) {
            	Instances prevConcept = null;
            	// Each pass removes index 0 from both trainData and the window, so the next oldest
            	// instance moves to the front. prevConcept therefore ends with the estimatedCP
            	// oldest instances in order, and the two buffers stay aligned.
            	for(int i = 0; i < estimatedCP; i ++) {
            		if(prevConcept == null)
            			prevConcept = new Instances(trainData, 0, 1);
            		else
            			prevConcept.add(trainData.instance(0));

            		changeDetector.getDynamicWindow().remove(0);
            		trainData.delete(0);
            	}
            	ArrayList<ArrayList<Double>> prevConceptArr = ConvertInstToArrList(prevConcept);
            	// Each detected change appends more rows to the two CSV files named from args[1].
            	genData.generateStreams(prevConceptArr, args[1]);
            	
                naiveBayes = new NaiveBayes();
                naiveBayes.buildClassifier(trainData);
            }
            if(instNumber % 300 == 0)
            	System.out.println("Done: " + instNumber);
        }
        System.out.println("Total number of test instances: " + numberOfInstances);
        System.out.println("Accuracy: " + numberOfAccurates / numberOfInstances);
	}
	
	/**
	 * Each row holds every attribute value as a double, in attribute order, so the class value
	 * comes last; generateStreams relies on this.
	 */
	public static ArrayList<ArrayList<Double>> ConvertInstToArrList(Instances prevConcept) {
		
	  	ArrayList<ArrayList<Double>> prevConceptArr = new ArrayList<ArrayList<Double>>();
	  	for(int i = 0; i < prevConcept.numInstances(); i ++) {
	  		Instance curInstance = prevConcept.instance(i);
			ArrayList<Double> instance = new ArrayList<Double>();
	  		for(int j = 0; j < curInstance.numAttributes(); j ++) {
	  			instance.add(curInstance.value(j));
	  		}
	  		prevConceptArr.add(instance);		  				   			
	  	}		
		return prevConceptArr;
	}
	
	// Demonstration only. Not used anywhere in the program 
	public static Instances[] splitInstances(Instances prevConcept) {
		Instances[] streams = new Instances[2];
		streams[0] = new Instances(prevConcept, 0);
		streams[1] = new Instances(prevConcept, 0);
		
		Random r = new Random();
		int Low = 3;
		int High = 5;
		// sourceShare is 3 or 4 of seven equal portions, and the target gets the other portions
		// plus the leftover. For example, 100 instances with sourceShare 3 give portions of 14:
		// the source gets 42 and the target gets 56 plus the 2 left over, 58.
		int sourceShare = r.nextInt(High-Low) + Low;
		int targetShare = 7 - sourceShare;
		
		// The portion size is fixed from the starting count, and the argument loses every instance
		// handed to the source stream.
		int numInstInEachPortion = prevConcept.numInstances() / 7;
		int i = 7;
		while(i >= 1) {
			if(sourceShare >= 1) {
				for(int j = 0; j < numInstInEachPortion; j ++) {
					streams[0].add(prevConcept.instance(0));
					prevConcept.delete(0);
				}				
				sourceShare --;
				i -= 1;
			}
			if(targetShare >= 1) {
				for(int j = 0; j < numInstInEachPortion; j ++) {
					streams[1].add(prevConcept.instance(0));
					prevConcept.delete(0);
				}				
				targetShare --;
				i -= 1;
			}
		}
		for(int j = 0; j < prevConcept.numInstances(); j ++) {
			streams[1].add(prevConcept.instance(j));
		}
		
		return streams;
	}
	
	/**
	 * Writes comma-separated values, with the last attribute ending the line and no trailing
	 * comma.
	 */
	public static void writeInstanceToFile(BufferedWriter bw, Instance instance) throws IOException {
	    String instString = "";
	    for(int i = 0; i < instance.numAttributes() - 1; i ++) {
	    	instString += instance.value(i) + ",";
	    }
	    instString += instance.value(instance.numAttributes() - 1);
	    bw.write(instString + "\n");
	}
}
