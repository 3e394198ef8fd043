/*
 * Tests the ADWIN change detector and data_generation_2.generateStreams. Sequences built by repeat
 * are fed into a fresh ADWIN with delta 0.1, and the first test checks which shapes of error
 * sequence report a cut. The second test checks the source/target split of a concept and that a
 * second call adds to the existing files.
 */
package data_generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamGenerationTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * A new detector per call keeps state from leaking between cases, and the values enter the
	 * window in array order.
	 */
	private static ADWIN window(int... values) {
		ADWIN adwin = new ADWIN(0.1);
		for (int value : values)
			adwin.insertIntoWindow(value);
		return adwin;
	}

	/**
	 * For example, repeat(0, 3, 1, 1) gives {0, 0, 0, 1, 1}: count copies of value followed by
	 * then.
	 */
	private static int[] repeat(int value, int count, int... then) {
		int[] values = new int[count + then.length];
		Arrays.fill(values, 0, count, value);
		System.arraycopy(then, 0, values, count, then.length);
		return values;
	}

	@Test
	public void adwinFindsARiseInTheErrorRateOnly() {
		// A steady zero error rate reports -1, meaning no change.
		assertEquals(-1, window(repeat(0, 100)).detectChange());
		int[] rise = repeat(0, 100, repeat(1, 100));
		int cut = window(rise).detectChange();
		// The first split that passes the bound is cut, and it lies within the old concept.
		assertTrue("cut " + cut, cut >= 3 && cut <= 100);
		int[] drop = repeat(1, 100, repeat(0, 100));
		// A fall from all errors to none reports no change, so only a rise counts.
		assertEquals(-1, window(drop).detectChange());
		int past = Demonstrate.MAX_WINDOW_SIZE + 1;
		// Even with steady data, going one element past MAX_WINDOW_SIZE reports a cut at past −
		// 100.
		assertEquals(past - 100, window(repeat(0, past)).detectChange());
	}

	@Test
	public void generateStreamsPutsHalfRoundedDownInTheSourceAndAppends() throws Exception {
		ArrayList<ArrayList<Double>> concept = new ArrayList<ArrayList<Double>>();
		for (int i = 0; i < 7; i++)
			concept.add(new ArrayList<Double>(Arrays.asList(0.1 * i, 3.0 * i, (double) (i % 2))));
		String name = new File(tmp.getRoot(), "gen").getPath();
		data_generation_2 generator = new data_generation_2();

		generator.generateStreams(concept, name);
		// Seven rows split as 7 / 2 = 3 (rounded down) to the source and the remaining 4 to the
		// target.
		assertEquals(3, Files.readAllLines(new File(name + "_source_stream.csv").toPath()).size());
		assertEquals(4, Files.readAllLines(new File(name + "_target_stream.csv").toPath()).size());

		// Calling again on the same prefix doubles both counts, so the files are appended to
		// rather than replaced.
		generator.generateStreams(concept, name);
		assertEquals(6, Files.readAllLines(new File(name + "_source_stream.csv").toPath()).size());
		assertEquals(8, Files.readAllLines(new File(name + "_target_stream.csv").toPath()).size());
	}
}
