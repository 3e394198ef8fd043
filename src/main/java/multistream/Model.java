/*
 * Trains and applies a probability-output RBF support vector classifier built with libsvm. When
 * test rows are given, train reweights its sampled training rows toward them: both sets are
 * written to CSV files, an external kmm.py script returns one weight per training row, and the
 * rows are redrawn in proportion to those weights before fitting. test must follow train on the
 * same instance, because it reuses the fitted model and the label order recorded during training.
 */
package multistream;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Random;

import libsvm.svm;
import libsvm.svm_model;
import libsvm.svm_node;
import libsvm.svm_parameter;
import libsvm.svm_print_interface;
import libsvm.svm_problem;

public class Model {
	svm_model model = null;
	public double sweight = 1.0;
	public double tconfidence = 1.0;
	ArrayList<Double> trainLabelOrder = new ArrayList<Double>();
	
	/**
	 * The print hook is set on libsvm's static state, so constructing any Model mutes libsvm
	 * output for the whole process.
	 */
	public Model(){
		// Silence libsvm's console output
		svm.svm_set_print_string_function(new svm_print_interface(){

			@Override
			public void print(String s) {
			}
			
		});
	}
	
	/**
	 * Sample 'num' instances from 'trainData' if its size is > 'num'
	 */
	private ArrayList<Data> sampleTrainingData(ArrayList<Data> trainData, int num){
		// Indices are drawn with replacement, so the sample can repeat some rows and omit others;
		// a list at or below num is returned as the same object, not a copy.
		if(trainData.size()<=num)
			return trainData;
		System.out.println("Sampling training data ..");
		ArrayList<Data> data = new ArrayList<Data>();
		Random rand = new Random();
		for(int i=0; i<num; i++){
			int index = rand.nextInt(trainData.size());
			data.add(trainData.get(index));
		}
		return data;
	}
	
	public void train(ArrayList<Data> trainData, ArrayList<Data> testData) throws Exception{
		// At most 1000 rows are used, so the density ratios and the SVM both see this sample
		// (the SVM a weighted redraw of it) rather than the full list.
		ArrayList<Data> dataset = sampleTrainingData(trainData, 1000);
		
		double[] instance_weight = new double[dataset.size()];
		// Without test data every row keeps weight 1 and no redraw happens.
		if(testData==null){
			for(int i=0; i< instance_weight.length; i++)
				instance_weight[i] = 1.0;
		}
		else{
			// Precondition: the beta file holds one value per row of dataset, and the values sum
			// to more than zero, or the scan below runs past the array end.
			instance_weight = computeDensityRatio(dataset, testData);
			// libsvm takes no weight per row (svm_parameter.weight holds class weights), so the rows
			// are redrawn with replacement, each in proportion to its weight.
			double[] cumulative = new double[instance_weight.length];
			for(int i=0; i<cumulative.length; i++)
				cumulative[i] = instance_weight[i] + (i>0 ? cumulative[i-1] : 0);
			ArrayList<Data> weighted = new ArrayList<Data>();
			Random rand = new Random();
			for(int i=0; i<cumulative.length; i++){
				// Draws as many rows as there are weights. Weights {1, 3} give sums {1, 4}; for r
				// = 2.5 the scan passes index 0 (1 <= 2.5) and stops at index 1, so that row is
				// picked with probability 3/4.
				double r = rand.nextDouble()*cumulative[cumulative.length-1];
				int index = 0;
				while(cumulative[index]<=r)
					index++;
				weighted.add(dataset.get(index));
			}
			dataset = weighted;
		}
		
		int datasetSize = dataset.size();
		int featureSize = dataset.get(0).X.length;
		svm_problem problem = new svm_problem();
		problem.y = new double[datasetSize];
		problem.l = datasetSize;
		problem.x = new svm_node [datasetSize][featureSize];
		for(int i=0; i<datasetSize; i++){
			double[] instance = dataset.get(i).X;
			problem.x[i] = new svm_node[instance.length];
		
			// Features get 0-based indices j, and test builds its nodes the same way, so the
			// kernel compares matching positions.
			for(int j=0; j<instance.length; j++){
				svm_node node = new svm_node();
				node.index = j;
				node.value = instance[j];
				problem.x[i][j] = node;
			}
			problem.y[i] = dataset.get(i).Y;
			// Labels are kept in the order first seen in the redrawn dataset; test uses a label's
			// position here to index the probability array libsvm fills.
			if(!trainLabelOrder.contains(dataset.get(i).Y))
				trainLabelOrder.add(dataset.get(i).Y);
		}
		
		// Set the SVM parameters
		svm_parameter param = new svm_parameter();
		param.gamma = 0.0001;
		param.C = 131072;
		param.svm_type = svm_parameter.C_SVC;
		param.nu = 0.5;
		param.p = 0.1;
		param.degree = 3;
		param.kernel_type = svm_parameter.RBF;
		param.cache_size = 100;
		param.eps = 0.001;
		param.weight = instance_weight;
		// Required by svm_predict_probability; without it, test finds no probability model and
		// returns null.
		param.probability = 1;
		param.shrinking = 1;
   
		// Check parameter correctness
		if(svm.svm_check_parameter(problem, param)==null)
			model = svm.svm_train(problem, param);     //To train the model
		else
			throw new Exception("Invalid parameter : "+svm.svm_check_parameter(problem, param));
	}
	
	public ArrayList<ModelResult> test(ArrayList<Data> testData){
		ArrayList<ModelResult> result = new ArrayList<ModelResult>();
		if(svm.svm_check_probability_model(model)==0){
			System.out.println("Something wrong with probability parameters in model !!");
			return null;
		}
		for(int i=0; i<testData.size(); i++){
			double[] instance = testData.get(i).X;
			svm_node[] x = new svm_node[instance.length];
			for(int j=0; j<instance.length; j++){
				svm_node node = new svm_node();
				node.index = j;
				node.value = instance[j];
				x[j] = node;
			}
			
			int numClass = trainLabelOrder.size();
			double []xconf = new double[numClass];
			double predict = svm.svm_predict_probability(model, x, xconf);
			// The probability array has one entry per class seen in training, and the predicted
			// label's position in trainLabelOrder selects its entry.
			ModelResult res = new ModelResult(predict, xconf[trainLabelOrder.indexOf(predict)]);
			result.add(res);
		}
		return result;
	}
	
	private double[] computeDensityRatio(ArrayList<Data> trainData,
			ArrayList<Data> testData) throws Exception {
		Random rand = new Random();
		String trainFile = Manager.IDENTIFIER+"_"+rand.nextInt(10000)+"-train.csv";
		String testFile = Manager.IDENTIFIER+"_"+rand.nextInt(10000)+"-test.csv";
		String outputBetaFile = Manager.IDENTIFIER+"_"+rand.nextInt(10000)+"-beta.csv";
		
		// Write to CSV file
		writeXCSV(trainData, trainFile);
		writeXCSV(testData, testFile);
		// Run python code
		runKMMCode(trainFile, testFile, outputBetaFile);
		// Read in beta
		double[] beta = readKMMOutput(outputBetaFile);
		
		// Move trainfile, testfile and beta file to temp folder
		File f = new File(trainFile);
		// TEMPDIR is joined by plain concatenation, so it must end with a path separator for the
		// file to land inside that folder.
		f.renameTo(new File(Manager.TEMPDIR+trainFile));
		f = new File(testFile);
		f.renameTo(new File(Manager.TEMPDIR+testFile));
		f = new File(outputBetaFile);
		f.renameTo(new File(Manager.TEMPDIR+outputBetaFile));
		
		return beta;
	}

	/**
	 * Writes only the feature vectors, one comma-separated line per row with no header or label.
	 * Each row needs at least one feature, since the last value is read at n-1.
	 */
	private void writeXCSV(ArrayList<Data> data, String filename) throws IOException {
		BufferedWriter bw = null;
		try{
			bw = new BufferedWriter(new FileWriter(new File(filename)));
			for(int i=0; i<data.size(); i++){
				String Xval = "";
				int n = data.get(i).X.length;
				for(int j=0; j<n-1; j++)
					Xval += data.get(i).X[j]+",";
				Xval += data.get(i).X[n-1];
				bw.write(Xval+"\n");
			}
		}
		finally{
			if(bw!=null)
				bw.close();
		}
	}

	private double[] readKMMOutput(String outputFile) throws IOException {
		ArrayList<String> outList = new ArrayList<String>();
		BufferedReader br = null;
		try{
			br = new BufferedReader(new FileReader(new File(outputFile)));
			String line;
			while((line=br.readLine())!=null)
				outList.add(line);
		}
		finally{
			if(br!=null)
				br.close();
		}
		// Each line must parse as a double; a blank or non-numeric line throws
		// NumberFormatException.
		double[] out = new double[outList.size()];
		for(int i=0; i<outList.size(); i++)
			out[i] = Double.parseDouble(outList.get(i));
		return out;
	}

	private void runKMMCode(String trainFile, String testFile,
			String outputFile) throws Exception{
		// python and kmm.py are resolved from PATH and the working directory; stderr is merged
		// into stdout so one reader echoes both.
		ProcessBuilder pb = new ProcessBuilder("python", "kmm.py", trainFile, testFile, outputFile);
		pb.redirectErrorStream(true);
		Process p = pb.start();
		System.out.println("Running KMM ...");
		int errCode = p.waitFor();
		System.out.println("KMM exit value = "+errCode);
		BufferedReader br = null;
		try{
			br = new BufferedReader(new InputStreamReader(p.getInputStream()));
			String line;
			while((line=br.readLine())!=null)
				System.out.println(line);
		}
		finally{
			if(br!=null)
				br.close();
		}
		// Only a positive exit status raises, and only after the script's output has been printed.
		if(errCode>0)
			throw new Exception("KMM did not run correctly.");
	}
}
