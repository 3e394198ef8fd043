/*
 * Seeded generators give each test repeatable data, either as Data objects or as a headerless CSV
 * file that Stream can read. The same seed yields the same rows in both forms.
 */
package multistream;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Random;

/** Small separable data sets: two features in [0, 1), label 1 when their sum passes 1. */
class TestData {

	static String row(Random rand) {
		double x0 = rand.nextDouble(), x1 = rand.nextDouble();
		// For example, 0.7 + 0.4 = 1.1 gives "1.0", while a sum of exactly 1 gives "0.0".
		return x0 + "," + x1 + "," + (x0 + x1 > 1 ? "1.0" : "0.0");
	}

	static ArrayList<Data> rows(int count, long seed) {
		Random rand = new Random(seed);
		ArrayList<Data> data = new ArrayList<Data>();
		for (int i = 0; i < count; i++)
			data.add(new Data(row(rand), ","));
		return data;
	}

	/**
	 * Writes count rows, one per line, with no header.
	 */
	static File streamFile(File dir, String name, int count, long seed) throws IOException {
		Random rand = new Random(seed);
		File file = new File(dir, name);
		try (FileWriter writer = new FileWriter(file)) {
			for (int i = 0; i < count; i++)
				writer.write(row(rand) + "\n");
		}
		return file;
	}
}
