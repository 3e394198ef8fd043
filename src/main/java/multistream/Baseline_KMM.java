/*
 * Reads paired source and target streams, trains a Model on initial data from both, and then steps
 * through them one position at a time. At each position it predicts the target item, appends the
 * running accuracy to a results file, and retrains on the buffered items each time a full window
 * has been seen. main loads the settings from config.properties into Manager's static fields, and
 * this must happen before the constructor and startWorking read them.
 */
package multistream;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.FileHandler;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Baseline_KMM {

	/**
	 * Holds the items seen since the last retraining; both buffers are cleared after each retrain.
	 */
	private ArrayList<Data> SDataBuffer = new ArrayList<Data>();
	private ArrayList<Data> TDataBuffer = new ArrayList<Data>();
	
	private ArrayList<Data> SInitialDataBuffer = new ArrayList<Data>();
	private ArrayList<Data> TInitialDataBuffer = new ArrayList<Data>();

	private Stream source;
	private Stream target;
	private Model model = new Model();
	public static Logger logger = Logger.getLogger("BaselineLog");

	public Baseline_KMM(String sourceFile, String targetFile) throws IOException {
		ArrayList<String> classNum = new ArrayList<String>();
		// Both streams are given the same list object.
		source = new Stream(sourceFile, classNum, Manager.INITIAL_DATA_SIZE);
		target = new Stream(targetFile, classNum, Manager.INITIAL_DATA_SIZE);

		classNum.clear();
	}

	private void saveResult(double acc, String datasetName) throws IOException {
		BufferedWriter bw = null;
		try {

			// The file is opened in append mode, so the accuracy lines from several runs with the
			// same name pile up in one file.
			bw = new BufferedWriter(new FileWriter(new File(
					datasetName + "_" + Manager.OUTFILENAME), true));
			bw.write(acc + "\n");
		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	private void startWorking(String datasetName) throws Exception {
		SInitialDataBuffer.addAll(source.getInitialData());
		TInitialDataBuffer.addAll(target.getInitialData());

		Manager.logger.info("Initializing Model");
		model.train(SInitialDataBuffer, TInitialDataBuffer);

		int dataIndex = 0;
		int trueTargetNum = 0;

		Manager.logger.info("Starting MSC ...");
		while (true) {
			// The length of the source stream decides when the run ends.
			if (source.getData(dataIndex) == null) {
				break;
			}

			System.out.print(".");

			Data sdata = source.getData(dataIndex);

			SDataBuffer.add(sdata);

			Data tdata = target.getData(dataIndex);

			TDataBuffer.add(target.getData(dataIndex));
			
			// predicting the target instance
			ArrayList<Data> data = new ArrayList<Data>();
			data.add(tdata);
			// The model is asked about one target item at a time, and only the first result is
			// read.
			ArrayList<ModelResult> output = model.test(data);

			if (output == null) {
				throw new Exception("Something wrong with model.");
			}

			double predict = output.get(0).getPrediction();

			if (predict == tdata.Y) {
				trueTargetNum++;
			}

			// Running accuracy over every item so far; for example, 45 correct after 50 items
			// gives 0.9.
			double acc = (double) trueTargetNum / (dataIndex + 1);
			saveResult(acc, datasetName);

			dataIndex++;

			// Model Training if Window Size is reached
			if (dataIndex % Manager.MAX_WINDOW_SIZE == 0) {
				System.out.println("");
				model.train(SDataBuffer, TDataBuffer);
				SDataBuffer.clear();
				TDataBuffer.clear();
			}
			else if (dataIndex % 1000 == 0) {
				System.out.println("");
			} // else end
		} // while end
	} // startWorking end

	public void initLogger(String logFile) throws SecurityException,
			IOException {
		// This block configure the logger with handler and formatter. A FileHandler made this way
		// overwrites the log file rather than appending.
		FileHandler fh = new FileHandler(logFile);
		SimpleFormatter formatter = new SimpleFormatter();
		fh.setFormatter(formatter);
		// The handler is added to Manager.logger, which startWorking logs through; the logger
		// field of this class is a separate named logger.
		Manager.logger.addHandler(fh);
	}

	public static void main(String[] args) throws Exception {
		String datasetName = args[0];
		// Getting parameters from config.properties file
		Properties prop = new Properties();
		InputStream input = null;
		try {
			// The file is read from the working directory, and a missing key makes the parse calls
			// below throw.
			input = new FileInputStream("config.properties");
			prop.load(input);
		} finally {
			if (input != null) {
				input.close();
			}
		}
		String baseDir = prop.getProperty("baseDir");
		String srcfileAppend = prop.getProperty("srcfileAppend");
		String trgfileAppend = prop.getProperty("trgfileAppend");
		// The input paths are baseDir plus the dataset name plus the configured suffix.
		String src = datasetName + srcfileAppend;
		String trg = datasetName + trgfileAppend;
		Manager.GAMMA = Double.parseDouble(prop.getProperty("gamma"));
		Manager.CUSHION = Integer.parseInt(prop.getProperty("cushion"));
		Manager.SENSITIVITY = Double.parseDouble(prop.getProperty("sensitivity"));
		Manager.ENSEMBLE_SIZE = Integer.parseInt(prop.getProperty("ensemble_size"));
		Manager.CONFTHRESHOLD = Double.parseDouble(prop.getProperty("confthreshold"));
		Manager.CONFCUTOFF = Double.parseDouble(prop.getProperty("confcutoff"));
		Manager.MAX_WINDOW_SIZE = Integer.parseInt(prop.getProperty("maxWindowSize"));
		Manager.INITIAL_DATA_SIZE = Integer.parseInt(prop.getProperty("initialDataSize"));
		// For example, dataset abc with a window of 500 gives the identifier abc_500_mkmm_ and an
		// output name of abc_500_mkmm__ followed by output_file_name; saveResult then puts the
		// dataset name in front again.
		Manager.IDENTIFIER = datasetName + "_" + Manager.MAX_WINDOW_SIZE
				+ "_mkmm_";
		Manager.OUTFILENAME = Manager.IDENTIFIER + "_"
				+ prop.getProperty("output_file_name");
		Manager.TEMPDIR = prop.getProperty("tempDir");

		// Constructed only after INITIAL_DATA_SIZE is set, because the constructor passes it to
		// both streams.
		Baseline_KMM mkmm = new Baseline_KMM(baseDir + src, baseDir + trg);

		mkmm.initLogger(Manager.IDENTIFIER + prop.getProperty("logfile"));

		logger.info("Parameter values are as follows" + "\nGamma = "
				+ Manager.GAMMA + "\nSensitivity = "
				+ Manager.SENSITIVITY + "\nEnsemble Size = "
				+ Manager.ENSEMBLE_SIZE + "\nConfidence Threshold = "
				+ Manager.CONFTHRESHOLD + "\nConfidence Cutoff = "
				+ Manager.CONFCUTOFF + "\nMax Window Size = "
				+ Manager.MAX_WINDOW_SIZE + "\nInitial Training Data Size = "
				+ Manager.INITIAL_DATA_SIZE + "\nOutput File Name = "
				+ Manager.OUTFILENAME);
		logger.fine("Starting stream simulation");

		mkmm.startWorking(datasetName);
	}
}
