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
 * Runs a source stream and a target stream side by side through one Ensemble. Detected drift trims
 * the sliding windows and adds a new model. All static settings below are filled in by main and
 * must be set before a Manager is constructed.
 */
public class Manager {
	static double GAMMA;
	static int CUSHION;
	static double SENSITIVITY;
	static int MAX_WINDOW_SIZE;
	static int INITIAL_DATA_SIZE;
	static int ENSEMBLE_SIZE;
	static double CONFTHRESHOLD;
	static double CONFCUTOFF;
	static String OUTFILENAME;
	/**
	 * Holds the value returned by the latest trainNewModel call for the target stream.
	 * Manager_Baseline also writes this field.
	 */
	static int PREVTRGMODELIND = 0;
	static String TEMPDIR;
	static String IDENTIFIER;		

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

	public static Logger logger = Logger.getLogger("MyLog");
	
	public Manager(String sourceFile, String targetFile) throws IOException {
		SWindow = new ArrayList<Double>();
		TWindow = new ArrayList<Double>();
		TPredictWindow = new ArrayList<Double>();
		SDataBuffer = new ArrayList<Data>();
		TDataBuffer = new ArrayList<Data>();
		SInitialDataBuffer = new ArrayList<Data>();
		TInitialDataBuffer = new ArrayList<Data>();
		
		// Reads the static settings, so it sees zeros if main has not assigned them yet.
		changeDetector = new ChangeDetection(GAMMA, SENSITIVITY, MAX_WINDOW_SIZE);
		ensemble = new Ensemble(ENSEMBLE_SIZE);

		ArrayList<String> classNum = new ArrayList<String>();

		//*************************************************************************
		//READ DATA FROM THE SOURCE AND TARGET FILES
		//BOTH STREAMS SHARE THE SAME LIST OF CLASS LABELS
		//*************************************************************************

		source = new Stream(sourceFile, classNum, INITIAL_DATA_SIZE);
		target = new Stream(targetFile, classNum, INITIAL_DATA_SIZE);
		// Cleared only after both Stream constructors have run with the same list.
		classNum.clear();
	}

	/**
	 * Returns the change point found in the window, or -1 when there is none. flagStream 0 selects
	 * the source detector and 1 the target detector; any other value throws.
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

	/**
	 * Appends one line per call to "<datasetName>_<OUTFILENAME>", opening and closing the file
	 * each time. The finally block closes the writer even when the write fails.
	 */
	private void saveResult(double acc, String datasetName) throws IOException{
		BufferedWriter bw = null;
		
		try{
			bw = new BufferedWriter(new FileWriter(new File(datasetName + "_" + OUTFILENAME),true));
			bw.write(acc + "\n");
		}
		
		finally{
			if(bw != null){
				bw.close();
			}
		}
	}

	/**
	 * Trains one source model and one target model on the initial data, then walks both streams by
	 * the same index until the source returns null. The target must have an instance at every
	 * index the source has.
	 */
	public void startWorking(String datasetName) throws Exception{
		SInitialDataBuffer.addAll(source.getInitialData());
		TInitialDataBuffer.addAll(target.getInitialData());

		//PASS THE INITIAL DATA TO ENSEMBLE TO PREPARE ENSEMBLE
		logger.info("Initializing Ensemble");
		ensemble.trainNewModel(SInitialDataBuffer, TInitialDataBuffer, true);
		ensemble.trainNewModel(SInitialDataBuffer, TInitialDataBuffer, false);
		logger.info(ensemble.getEnsembleSummary());
		
		int dataIndex = 0; //counter for current data
		int trueTargetNum = 0; //Number of correctly predicted labels in target stream
		double targetConfSum = 0;

		logger.info("Starting MSC ...");

		//RUNNING UNTIL THE SOURCE STREAM RUNS OUT OF INSTANCES
		while(source.getData(dataIndex)!=null){
			System.out.print(".");
			ModelResult resSource, resTarget;

			//GET THE INSTANCE FROM SOURCE STREAM AND CLASSIFY IT
			Data sdata = source.getData(dataIndex);
			SDataBuffer.add(sdata);

			//Store the predicted label for source stream
			resSource = ensemble.evaluateEnsemble(sdata, true);
			SWindow.add(resSource.getPrediction());

			//GET INSTANCE FROM TARGET STREAM AND CLASSIFY IT
			Data tdata = target.getData(dataIndex);
			TDataBuffer.add(target.getData(dataIndex));

			//Store the confidence for target stream, clipped to [0.1, 0.995]
			resTarget = ensemble.evaluateEnsemble(tdata, false);
			// TWindow gets the clipped value, but targetConfSum below adds the raw one. For
			// example, a confidence of 0.05 enters the window as 0.1 and the sum as 0.05.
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
			// The running mean confidence goes to "<datasetName>_confidence_<OUTFILENAME>", one
			// line per instance.
			saveResult(targetConfSum/(dataIndex+1), datasetName + "_confidence");

			//DETECT CHANGE
			int srcCP = detectDrift(SWindow, 0);
			int trgCP = detectDrift(TWindow, 1);		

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
					if(TWindow.get(i) >= CONFTHRESHOLD){
						TDataBuffer.get(i).Y = TPredictWindow.get(i);
					}
				}

				//TRAINING A NEW CLASSIFIER FOR SOURCE STREAM
				logger.info("Training a model for source stream\n" + "Number of source training instances: " + SDataBuffer.size() + "\n" + "Number of target training instances: " + TDataBuffer.size());

				//UPDATING THE WEIGHT OF ENSEMBLE
				logger.info("Updating ensemble weights");
				// Weights are updated on the trimmed buffer before the new model is added.
				ensemble.updateWeight(SDataBuffer, true);

				//ENSEMBLE=ENSEMBLE+NEWCLASSIFICATION
				ensemble.trainNewModel(SDataBuffer, TDataBuffer, true);
				logger.info(ensemble.getEnsembleSummary());	

				//CUSHION
				if(srcCP == 0){
					while(SDataBuffer.size() > CUSHION){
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
					if(TWindow.get(i) >= CONFTHRESHOLD){
						TDataBuffer.get(i).Y = TPredictWindow.get(i);
					}
				}

				//TRAINING A NEW CLASSIFIER FOR TARGET STREAM
				logger.info("Training a model for target stream\n" + "Number of source training instances: " + SDataBuffer.size() + "\n" + "Number of target training instances: " + TDataBuffer.size());

				//UPDATING WEIGHT
				//WE'VE REMOVED THE OLD INSTANCE FROM TRAINING SET AND ADDED NEW ONES
				//SO WE HAVE TO CHANGE THE VALUES OF ENSEMBLE WEIGHTS TO TAKE NEW MODELS INTO CONSIDERATION
				ensemble.updateWeight(TDataBuffer, false);

				PREVTRGMODELIND = ensemble.trainNewModel(SDataBuffer, TDataBuffer, false);
				logger.info(ensemble.getEnsembleSummary());	

				//CHECKING FOR CUSHION;
				if(trgCP == 0){
					// Same cushion rule as the source side, applied to all three target lists.
					while(TDataBuffer.size() > CUSHION){
						TDataBuffer.remove(0);
						TWindow.remove(0);
						TPredictWindow.remove(0);
					}
				}

				logger.info("Instances left in source sliding window: " + SDataBuffer.size() + "\n" + "Instances left in target sliding window: " + TDataBuffer.size());

			}		

			dataIndex++;

		}//while
		logger.info("Done!!");
	}

	/**
	 * Attaches a file handler to the shared static logger. Each call adds another handler.
	 */
	public void initLogger(String logFile) throws SecurityException, IOException{
		// This block configure the logger with handler and formatter
		FileHandler fh = new FileHandler(logFile);
		SimpleFormatter formatter = new SimpleFormatter();
		fh.setFormatter(formatter);
		logger.addHandler(fh);
	}

	/**
	 * args[0] is the dataset name. config.properties is read from the working directory. A missing
	 * numeric key makes the matching parse call throw.
	 */
	public static void main(String[] args) throws Exception{

		//*****************************************************************************		
		//THIS BLOCK INITIALIZES SOME INFORMATION ABOUT FILE LOCATION 
		//AND OTHER STORAGE STUFFS 
		//*****************************************************************************

		String datasetName = args[0];
		
		Properties prop = new Properties();
		InputStream input = null;

		try{
			input = new FileInputStream("config.properties");  //input stream of properties file
			prop.load(input);  //load the properties document structure into prop

		}

		finally{
			if(input != null){
				input.close();
			}
		}

		String baseDir = prop.getProperty("baseDir");
		String srcfileAppend = prop.getProperty("srcfileAppend");
		String trgfileAppend = prop.getProperty("trgfileAppend");

		// Paths are plain concatenations, so baseDir must already end with a separator if one is
		// needed.
		String src = datasetName + srcfileAppend;
		String trg = datasetName + trgfileAppend;

		//INITIALIZE SOME STUFFS FROM THE PROPERTIES FILE

		GAMMA = Double.parseDouble(prop.getProperty("gamma"));
		CUSHION = Integer.parseInt(prop.getProperty("cushion"));
		SENSITIVITY = Double.parseDouble(prop.getProperty("sensitivity"));
		ENSEMBLE_SIZE = Integer.parseInt(prop.getProperty("ensemble_size"));
		CONFTHRESHOLD = Double.parseDouble(prop.getProperty("confthreshold"));
		CONFCUTOFF = Double.parseDouble(prop.getProperty("confcutoff"));

		MAX_WINDOW_SIZE = Integer.parseInt(prop.getProperty("maxWindowSize"));
		INITIAL_DATA_SIZE = Integer.parseInt(prop.getProperty("initialDataSize"));
		
		// For example, dataset "abc" with maxWindowSize 200 gives "abc_200", which prefixes both
		// the output and log file names.
		IDENTIFIER =  datasetName + "_" + MAX_WINDOW_SIZE;
		OUTFILENAME = IDENTIFIER + "_" + prop.getProperty("output_file_name");
		TEMPDIR = prop.getProperty("tempDir");

		// Constructed only after every static setting above is assigned, because the constructor
		// reads them.
		Manager mgr = new Manager(baseDir + src, baseDir + trg);	//Initializing the manager

		// ***************************************************
		//Logger Part
		// ***************************************************		

		//pass the name of log file to the object
		mgr.initLogger(IDENTIFIER + "_" + prop.getProperty("logfile"));

		logger.info("Parameter values are as follows" + 
				"\nGamma = " + GAMMA +
				"\nSensitivity = " + SENSITIVITY +
				"\nEnsemble Size = " +  ENSEMBLE_SIZE +
				"\nConfidence Threshold = " + CONFTHRESHOLD +
				"\nConfidence Cutoff = " + CONFCUTOFF +
				"\nMax Window Size = " + MAX_WINDOW_SIZE +
				"\nInitial Training Data Size = " + INITIAL_DATA_SIZE +
				"\nOutput File Name = " + OUTFILENAME);

		// ***************************************************
		//Starting the stream simulation
		// ***************************************************

		logger.fine("Starting stream simulation");
		mgr.startWorking(datasetName);		
	}
}
