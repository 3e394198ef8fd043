/*
 * Runs one set of expectations against two detectors, Manager's ChangeDetection and the
 * Python-facing ChangeDetection_py, through the Detector interface. Manager's detector takes
 * CUSHION and CONFCUTOFF from static Manager fields, which must be set before the checks run. The
 * Python one takes the same numbers, 20 and 0.4, as constructor arguments. Both use a window limit
 * of 200.
 */
package multistream;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

import python.ChangeDetection_py;

/** The same rules hold for the Manager's detector and the one served to Python. */
public class ChangeDetectionTest {

	/**
	 * Lets method references to either class's detectTargetChange or detectSourceChange go through
	 * the same checks.
	 */
	interface Detector {
		int detect(ArrayList<Double> window) throws Exception;
	}

	/** n values alternating between a and b. */
	static ArrayList<Double> window(ArrayList<Double> window, int n, double a, double b) {
		// For example, n = 4, a = 0.95, b = 0.85 gives 0.95, 0.85, 0.95, 0.85, with a mean of 0.9
		// when n is even.
		for (int i = 0; i < n; i++)
			window.add(i % 2 == 0 ? a : b);
		return window;
	}

	/** n accuracy values of 1 and 0, every period-th one a miss. */
	static ArrayList<Double> hits(ArrayList<Double> window, int n, int period) {
		// A period of 10 puts misses at indices 0, 10, … for 90% hits, while 2 gives 50% and 1
		// gives all misses.
		for (int i = 0; i < n; i++)
			window.add(i % period == 0 ? 0.0 : 1.0);
		return window;
	}

	private void checkTarget(Detector d) throws Exception {
		// 201 values exceed the window limit of 200, and 0 is expected.
		assertEquals("past maxWindowSize", 0, d.detect(window(new ArrayList<Double>(), 201, 0.95, 0.85)));
		// The mean of alternating 0.45 and 0.35 is exactly 0.4.
		assertEquals("mean at confcutoff", 0, d.detect(window(new ArrayList<Double>(), 60, 0.45, 0.35)));
		assertEquals("steady", -1, d.detect(window(new ArrayList<Double>(), 120, 0.95, 0.85)));
		// A mean of 0.9 for 60 values, then 0.3, should report 60, the first index of the lower
		// half.
		assertEquals("drop", 60, d.detect(window(window(new ArrayList<Double>(), 60, 0.95, 0.85), 60, 0.35, 0.25)));
	}

	private void checkSource(Detector d) throws Exception {
		assertEquals("past maxWindowSize", 0, d.detect(hits(new ArrayList<Double>(), 201, 10)));
		// A period of 1 gives all zeros, a mean of 0.
		assertEquals("mean below confcutoff", 0, d.detect(hits(new ArrayList<Double>(), 60, 1)));
		assertEquals("steady", -1, d.detect(hits(new ArrayList<Double>(), 120, 10)));
		// The accuracy falls from 90% to 50% at index 60.
		assertEquals("drop", 60, d.detect(hits(hits(new ArrayList<Double>(), 60, 10), 60, 2)));
	}

	@Test
	public void managerDetectorRules() throws Exception {
		// These are static and shared with every test that reads them, so they are set before the
		// detector runs.
		Manager.CUSHION = 20;
		Manager.CONFCUTOFF = 0.4;
		ChangeDetection cd = new ChangeDetection(0.5, 0.05, 200);
		checkTarget(cd::detectTargetChange);
		checkSource(cd::detectSourceChange);
	}

	@Test
	public void pythonDetectorRules() throws Exception {
		ChangeDetection_py cd = new ChangeDetection_py(0.5, 0.05, 200, 20, 0.4);
		checkTarget(cd::detectTargetChange);
		checkSource(cd::detectSourceChange);
	}
}
