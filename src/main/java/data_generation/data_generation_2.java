/*
 * Splits one block of labelled rows into a biased source set and a target set, and appends each
 * set to its own CSV file. Rows whose features lie near the feature mean are more likely to go to
 * the source set, so the two sets follow different feature distributions.
 */
package data_generation;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

public class data_generation_2 { // Splits a concept into biased source and target streams
	/**
	 * Returns exp of minus the squared Euclidean distance: 1 at the mean, about 0.37 at squared
	 * distance 1, and near 0 far away.
	 */
	private double computeProb(ArrayList<Double> instance, ArrayList<Double> mean) {
		double dist = 0;
		for (int i = 0; i < instance.size(); i++) {
			dist += Math.pow(instance.get(i) - mean.get(i), 2);
		}
		return Math.exp(-1.0 * dist);
	}

	/**
	 * Needs at least one row. The first row seeds the sums, later rows add to them, and each sum
	 * is divided by the row count.
	 */
	private ArrayList<Double> computeMean(ArrayList<ArrayList<Double>> data) {
		double[] mean = new double[data.get(0).size()];
		for (int i = 0; i < data.size(); i++) {
			for (int j = 0; j < data.get(i).size(); j++) {
				if (i == 0) {
					mean[j] = data.get(i).get(j);
				} else {
					mean[j] += data.get(i).get(j);
				}
			}
		}

		ArrayList<Double> meanList = new ArrayList<Double>();
		for (int i = 0; i < mean.length; i++) {
			meanList.add(mean[i] / data.size());
		}
		return meanList;
	}

	/* Append data rows with their labels to the given file */
	private void writeFile(ArrayList<ArrayList<Double>> data, ArrayList<Double> label, String filename)
			throws IOException {
		BufferedWriter bw = null;
		try {

			// The file is opened in append mode, so repeated calls add rows instead of replacing
			// the file.
			bw = new BufferedWriter(new FileWriter(new File(filename), true));
			for (int i = 0; i < data.size(); i++) {
				for (int j = 0; j < data.get(i).size(); j++) {
					bw.write(data.get(i).get(j) + ",");
				}
				bw.write(label.get(i) + "\n");
			}
		} finally {
			if (bw != null) {
				bw.close();
			}
		}
	}

	public void generateStreams(ArrayList<ArrayList<Double>> data, String datasetName) throws IOException {
		
		ArrayList<ArrayList<Double>> train = new ArrayList<ArrayList<Double>>();
		ArrayList<Double> trainLabel = new ArrayList<Double>();

		ArrayList<ArrayList<Double>> test = new ArrayList<ArrayList<Double>>();
		ArrayList<Double> testLabel = new ArrayList<Double>();

		for (int i = 0; i < data.size(); i++) {
			ArrayList<Double> testInst = new ArrayList<Double>();
			for (int j = 0; j < data.get(i).size(); j++) {
				// The last value of each row is its label; the other values are its features.
				if (j == data.get(i).size() - 1) {
					testLabel.add(data.get(i).get(j));
				} else {
					testInst.add(data.get(i).get(j));
				}
			}
			test.add(testInst);
		}

		ArrayList<Double> mean = computeMean(test);

		Random rand = new Random();
		int count = 0;
		// Half the rows, rounded down, go to the source; for example, 7 rows give 3 source and 4
		// target.
		while (train.size() < data.size() / 2) {
			int d = rand.nextInt(test.size());

			double p = computeProb(test.get(d), mean);
			double x = rand.nextDouble();
			if (x < p) {
				train.add(test.get(d));
				trainLabel.add(testLabel.get(d));
				test.remove(d);
				testLabel.remove(d);
				count = 0;
			} else {
				count++;
			}

			// Once rejections in a row exceed half the row count, a uniformly random row is taken,
			// so the loop keeps moving even when the remaining rows lie far from the mean.
			if (count > data.size() / 2) {
				d = rand.nextInt(test.size());

				train.add(test.get(d));
				trainLabel.add(testLabel.get(d));
				test.remove(d);
				testLabel.remove(d);
				count = 0;
			}

		}

		writeFile(train, trainLabel, datasetName + "_source_stream.csv");
		writeFile(test, testLabel, datasetName + "_target_stream.csv");
	}

}
