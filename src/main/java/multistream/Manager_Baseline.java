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

/**
 * A variant of Manager that keeps a single model kind and can skip target drift detection. It
 * takes all settings from Manager's static fields.
 */
public class Manager_Baseline {

	private ArrayList<Double> SWindow;							//Stores the predicted label on source stream
	private ArrayList<Double> TWindow;							//Stores the clipped confidence value on target stream
	private ArrayList<Double> TPredictWindow;					//Stores the predicted label on target stream
	private ArrayList<Data> SDataBuffer;
	private ArrayList<Data> TDataBuffer;
	private ArrayList<Data> SInitialDataBuffer;
	private ArrayList<Data> TInitialDataBuffer;
	private Stream source;
	private Stream target;

	ChangeDetection changeDetector;
	Ensemble ensemble;

	public static Logger logger = Logger.getLogger("BaselineLog");
	
	public Manager_Baseline(String sourceFile, String targetFile) throws IOException {
		SWindow = new ArrayList<Double>();
		TWindow = new ArrayList<Double>();
		TPredictWindow = new ArrayList<Double>();
		SDataBuffer = new ArrayList<Data>();
		TDataBuffer = new ArrayList<Data>();
		SInitialDataBuffer = new ArrayList<Data>();
		TInitialDataBuffer = new ArrayList<Data>();
		
		// Reads Manager's statics, so Manager's fields must be assigned before this constructor
		// runs, as main below does.
		changeDetector = new ChangeDetection(Manager.GAMMA, Manager.SENSITIVITY, Manager.MAX_WINDOW_SIZE);
		ensemble = new Ensemble(Manager.ENSEMBLE_SIZE);

		ArrayList<String> classNum = new ArrayList<String>();

		//*************************************************************************
		//READ DATA FROM THE SOURCE AND TARGET FILES
		//BOTH STREAMS SHARE THE SAME LIST OF CLASS LABELS
		//*************************************************************************

		source = new Stream(sourceFile, classNum, Manager.INITIAL_DATA_SIZE);
		target = new Stream(targetFile, classNum, Manager.INITIAL_DATA_SIZE);
		// Cleared only after both Stream constructors have run with the same list.
		classNum.clear();
	}

	/**
	 * Returns the change point found in the window, or -1 when there is none. flagStream 0 selects
	 * the source detector, 1 the target detector, and any other value throws.
	 */
	private int detectDrift(ArrayList<Double> slidingWindow, int flagStream) throws Exception{
		int changePoint = -1;

		//flagStream = 0 for source detection and flagStream = 1 for target detection
		if(flagStream == 0){
			changePoint = changeDetector.detectSourceChange(slidingWindow);				
		}
		
		else if(flagStream == 1){
			changePoint = changeDetector.detectTargetChange(slidingWindow);
		}
		
		else{
			throw new Exception("flagStream var has value: " + flagStream + "\nNot supported.");
		}

		return changePoint;
	}

	private void saveResult(double acc,String datasetName) throws IOException{
		BufferedWriter bw = null;		
		try{
			// Uses Manager's file naming, so a Manager run on the same dataset appends to the same
			// files.
			bw = new BufferedWriter(new FileWriter(new File(datasetName + "_" + Manager.OUTFILENAME),true));
			bw.write(acc + "\n");
		}
		
		finally{
			if(bw != null){
				bw.close();
			}
		}
	}

	/**
	 * isOnlySourceClassifier picks whether source-flagged (true) or target-flagged (false) models
	 * are trained. isBothDrift turns target drift detection on.
	 */
	public void startWorking(String datasetName, boolean isOnlySourceClassifier, boolean isBothDrift) throws Exception{
		SInitialDataBuffer.addAll(source.getInitialData());
		TInitialDataBuffer.addAll(target.getInitialData());

		//PASS THE INITIAL DATA TO ENSEMBLE TO PREPARE ENSEMBLE
		logger.info("Initializing Ensemble");
		// Only one initial model is trained here, unlike Manager, which trains both kinds.
		if(isOnlySourceClassifier){
			ensemble.trainNewModel(SInitialDataBuffer, TInitialDataBuffer, true);
		}
		
		else{
			// Stored in Manager's static field, which Manager also writes.
			Manager.PREVTRGMODELIND = ensemble.trainNewModel(SInitialDataBuffer, TInitialDataBuffer, false);
		}
		logger.info(ensemble.getEnsembleSummary());
		
		int dataIndex = 0; //counter for current data
		int trueTargetNum = 0; //Number of correctly predicted labels in target stream
		double targetConfSum = 0;

		logger.info("Starting MSC ...");

		//RUNNING UNTIL THE SOURCE STREAM RUNS OUT OF INSTANCES
		while(source.getData(dataIndex)!=null){
			System.out.print(".");
			ModelResult resSource;
			ModelResult resTarget;

			//GET THE INSTANCE FROM SOURCE STREAM AND CLASSIFY IT
			Data sdata = source.getData(dataIndex);
			SDataBuffer.add(sdata);

			//Store the predicted label for source stream
			resSource = ensemble.evaluateEnsemble(sdata, true);
			SWindow.add(resSource.getPrediction());

			//GET INSTANCE FROM TARGET STREAM AND CLASSIFY IT
			Data tdata = target.getData(dataIndex);
			// Same index as the source, so the target must have at least as many instances as the
			// source.
			TDataBuffer.add(target.getData(dataIndex));

			//Store the confidence for target stream, clipped to [0.1, 0.995]
			resTarget = ensemble.evaluateEnsemble(tdata, false);
			// TWindow gets the clipped value, but targetConfSum adds the raw confidence.
			double conf = resTarget.getConfidence();
			
			if(conf < 0.1){
				TWindow.add(0.1);
			}			
			else if(conf > 0.995){
				TWindow.add(0.995);
			}			
			else{
				TWindow.add(resTarget.getConfidence());	
			}
			
			//Store the predicted label for target stream
			TPredictWindow.add(resTarget.getPrediction());

			//COUNT CORRECT TARGET PREDICTIONS
			if(resTarget.getPrediction()==tdata.Y){
				trueTargetNum++;
			}

			//SAVE THE ACCURACY AND AVERAGE CONFIDENCE VALUE FOR FUTURE USE
			double acc = (double)trueTargetNum/(dataIndex+1);
			saveResult(acc,datasetName);

			targetConfSum = targetConfSum + conf;
			saveResult(targetConfSum/(dataIndex+1), datasetName + "_confidence");

			//DETECT CHANGE
			int srcCP = detectDrift(SWindow, 0);
			// Stays -1 when isBothDrift is false, so the target drift branch never runs.
			int trgCP = -1;
			
			if(isBothDrift){
				trgCP = detectDrift(TWindow, 1);
			}
			
			//*********************************************************************
			//check for source stream change
			//*********************************************************************
			if(srcCP!=-1){

				// Written to the confidence file only when a source drift is detected.
				saveResult(5555555555d, datasetName + "_confidence");

				logger.info("-------------------------- S O U R C E\t\tD R I F T ------------------------------------");
				logger.info("\nDrift found on source stream ...");
				logger.info("dataIndex = " + dataIndex + "\tsrcCP = " + srcCP + "\ttrgCP = " + trgCP);

				//REMOVING OLD INSTANCES FROM SOURCE WINDOW
				for(int i=0;i<srcCP;i++){
					SDataBuffer.remove(0);
					SWindow.remove(0);
				}

				//ASSUMING THAT FOR INSTANCES IN TARGET WINDOW WHERE CONFIDENCE WAS HIGH ENOUGH, THE CLASSIFICATION IS ACCURATE
				for(int i=0;i<TDataBuffer.size();i++){
					if(TWindow.get(i) >= Manager.CONFTHRESHOLD){
						TDataBuffer.get(i).Y = TPredictWindow.get(i);
					}
				}

				//TRAINING A NEW CLASSIFIER FOR SOURCE STREAM
				logger.info("Training a model for source stream\n" + "Number of source training instances: " + SDataBuffer.size() + "\n" + "Number of target training instances: " + TDataBuffer.size());

				//UPDATING THE WEIGHT OF ENSEMBLE
				//ENSEMBLE=ENSEMBLE+NEWCLASSIFICATION
				if(isOnlySourceClassifier){
					// Logged through Manager's logger, which initLogger in this class does not
					// attach the file handler to.
					Manager.logger.info("Updating ensemble weights");
					ensemble.updateWeight(SDataBuffer, true);
					ensemble.trainNewModel(SDataBuffer, TDataBuffer, true);
				}
				
				else{
					Manager.logger.info("Updating ensemble weights");
					ensemble.updateWeight(TDataBuffer, true);
					Manager.PREVTRGMODELIND = ensemble.trainNewModel(SDataBuffer, TDataBuffer, false);
				}
				
				logger.info(ensemble.getEnsembleSummary());	

				//CUSHION
				if(srcCP == 0){
					while(SDataBuffer.size() > Manager.CUSHION){
						SDataBuffer.remove(0);
						SWindow.remove(0);
					}
				}

				logger.info("Instances left in source sliding window: " + SDataBuffer.size() + "\n" + "Instances left in target sliding window: " + TDataBuffer.size());
			}

			//*********************************************************************
			//CHECK FOR TARGET STREAM CHANGE
			//*********************************************************************
			if(trgCP!=-1){
				saveResult(7777777777d, datasetName + "_confidence");
				logger.info("-------------------------- T A R G E T \tD R I F T ------------------------------------");
				logger.info("\nDrift found on target stream ...");
				logger.info("dataIndex = " + dataIndex + "\tsrcCP = " + srcCP + "\ttrgCP = " + trgCP);

				//REMOVING OLD INSTANCES FROM TARGET WINDOW
				for(int i=0;i<trgCP;i++){
					TDataBuffer.remove(0);
					TWindow.remove(0);
					TPredictWindow.remove(0);
				}

				//ASSUMING THAT FOR INSTANCES IN TARGET WINDOW WHERE CONFIDENCE WAS HIGH ENOUGH, THE CLASSIFICATION IS ACCURATE
				for(int i=0;i<TDataBuffer.size();i++){
					if(TWindow.get(i) >= Manager.CONFTHRESHOLD){
						TDataBuffer.get(i).Y = TPredictWindow.get(i);
					}
				}

				//TRAINING A NEW CLASSIFIER FOR TARGET STREAM
				logger.info("Training a model for target stream\n" + "Number of source training instances: " + SDataBuffer.size() + "\n" + "Number of target training instances: " + TDataBuffer.size());
				
				//UPDATING THE WEIGHT
				//WE'VE REMOVED THE OLD INSTANCE FROM TRAINING SET AND ADDED NEW ONES
				//SO WE HAVE TO CHANGE THE VALUES OF ENSEMBLE WEIGHTS TO TAKE NEW MODELS INTO CONSIDERATION
				
				if(!isOnlySourceClassifier){
					Manager.logger.info("Updating ensemble weights");
					ensemble.updateWeight(TDataBuffer, true);
					Manager.PREVTRGMODELIND = ensemble.trainNewModel(SDataBuffer, TDataBuffer, false);
				}
				
				else{
					Manager.logger.info("Updating ensemble weights");
					ensemble.updateWeight(SDataBuffer, true);
					ensemble.trainNewModel(SDataBuffer, TDataBuffer, true);
				}
				
				logger.info(ensemble.getEnsembleSummary());	

				//CHECKING FOR CUSHION;
				if(trgCP == 0){
					while(TDataBuffer.size() > Manager.CUSHION){
						TDataBuffer.remove(0);
						TWindow.remove(0);
						TPredictWindow.remove(0);
					}
				}

				logger.info("Instances left in source sliding window: " + SDataBuffer.size() + "\n" + "Instances left in target sliding window: " + TDataBuffer.size());

			}		
			dataIndex++;
		}
		
		logger.info("Done!!");
	}

	/**
	 * Adds a file handler to this class's logger only. Messages sent to Manager.logger do not
	 * reach this file.
	 */
	public void initLogger(String logFile) throws SecurityException, IOException{
		// This block configure the logger with handler and formatter
		FileHandler fh = new FileHandler(logFile);
		SimpleFormatter formatter = new SimpleFormatter();
		fh.setFormatter(formatter);
		logger.addHandler(fh);
	}

	/**
	 * Fills in Manager's static settings before constructing, because the constructor and
	 * startWorking read them.
	 */
	public static void main(String[] args) throws Exception{
		//THIS BLOCK INITIALIZES SOME INFORMATION ABOUT FILE LOCATION
		//AND OTHER STORAGE STUFFS 
		String datasetName = args[0];

		Properties prop = new Properties();
		InputStream input = null;

		try{
			input = new FileInputStream("config.properties"); //input stream of properties file
			prop.load(input); //load the properties document structure into prop
		}

		finally{
			if(input != null){
				input.close();
			}
		}

		String baseDir = prop.getProperty("baseDir");
		String srcfileAppend = prop.getProperty("srcfileAppend");
		String trgfileAppend = prop.getProperty("trgfileAppend");
		String src = datasetName + srcfileAppend ;
		String trg = datasetName + trgfileAppend ;
		
		//INITIALIZE SOME STUFFS FROM THE PROPERTIES FILE
		Manager.GAMMA = Double.parseDouble(prop.getProperty("gamma"));
		Manager.CUSHION = Integer.parseInt(prop.getProperty("cushion"));
		Manager.SENSITIVITY = Double.parseDouble(prop.getProperty("sensitivity"));
		Manager.ENSEMBLE_SIZE = Integer.parseInt(prop.getProperty("ensemble_size"));
		Manager.CONFTHRESHOLD = Double.parseDouble(prop.getProperty("confthreshold"));
		Manager.CONFCUTOFF = Double.parseDouble(prop.getProperty("confcutoff"));
		
		Manager.MAX_WINDOW_SIZE = Integer.parseInt(prop.getProperty("maxWindowSize"));
		Manager.INITIAL_DATA_SIZE = Integer.parseInt(prop.getProperty("initialDataSize"));
		
		Manager.IDENTIFIER =  datasetName + "_" + Manager.MAX_WINDOW_SIZE;
		Manager.OUTFILENAME = Manager.IDENTIFIER + "_" + prop.getProperty("output_file_name");
		Manager.TEMPDIR = prop.getProperty("tempDir");

		Manager_Baseline mgr_base = new Manager_Baseline(baseDir + src, baseDir + trg);	//Initializing the manager

		mgr_base.initLogger(Manager.IDENTIFIER + "_" + prop.getProperty("logfile"));

		logger.info("Parameter values are as follows" + 
				"\nGamma = " + Manager.GAMMA +
				"\nSensitivity = " + Manager.SENSITIVITY +
				"\nEnsemble Size = " +  Manager.ENSEMBLE_SIZE +
				"\nConfidence Threshold = " + Manager.CONFTHRESHOLD +
				"\nConfidence Cutoff = " + Manager.CONFCUTOFF +
				"\nMax Window Size = " + Manager.MAX_WINDOW_SIZE +
				"\nInitial Training Data Size = " + Manager.INITIAL_DATA_SIZE +
				"\nOutput File Name = " + Manager.OUTFILENAME);

		// Goes to Manager's logger at FINE level, not to this class's log file.
		Manager.logger.fine("Starting stream simulation");
		
		// Runs source-only models with target drift detection off, so only source drift is ever
		// handled.
		mgr_base.startWorking(datasetName, true, false);		
	}
}
