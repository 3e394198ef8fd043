/*
 * Runs Manager and its two baselines end to end on small generated streams and checks their output
 * files. setUp sets the static Manager settings before each test. It writes 200-row source and
 * target files named with the s prefix so that each run reads 50 initial rows and then 150 stream
 * rows.
 */
package multistream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ManagerTest {

	/**
	 * The rows after the initial data, which should give one accuracy line each.
	 */
	private static final int STREAM_SIZE = 150;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private String src, trg, name;

	@Before
	public void setUp() throws Exception {
		// The static settings, as Manager.main sets them from config.properties.
		Manager.GAMMA = 0.5;
		Manager.CUSHION = 20;
		Manager.SENSITIVITY = 0.05;
		Manager.ENSEMBLE_SIZE = 3;
		Manager.CONFTHRESHOLD = 0.9;
		Manager.CONFCUTOFF = 0.4;
		Manager.MAX_WINDOW_SIZE = 100;
		Manager.INITIAL_DATA_SIZE = 50;
		Manager.IDENTIFIER = "mgrtest_100";
		// The output name is derived from IDENTIFIER, so it must be rebuilt whenever IDENTIFIER
		// changes, as the KMM test does.
		Manager.OUTFILENAME = Manager.IDENTIFIER + "_out.csv";
		Manager.TEMPDIR = tmp.getRoot().getPath() + File.separator;
		// 50 + 150 = 200 rows per stream file.
		int rows = Manager.INITIAL_DATA_SIZE + STREAM_SIZE;
		src = TestData.streamFile(tmp.getRoot(), "s_source_stream.csv", rows, 11).getPath();
		trg = TestData.streamFile(tmp.getRoot(), "s_target_stream.csv", rows, 12).getPath();
		// The prefix passed to startWorking, to which the outputs add "_" and then OUTFILENAME.
		name = new File(tmp.getRoot(), "s").getPath();
	}

	private List<String> accuracyLines(String file) throws Exception {
		List<String> lines = Files.readAllLines(new File(file).toPath());
		// There must be exactly one line per stream row, and each value must parse as an accuracy
		// in [0, 1].
		assertEquals(STREAM_SIZE, lines.size());
		for (String line : lines) {
			double acc = Double.parseDouble(line);
			assertTrue(line, acc >= 0 && acc <= 1);
		}
		return lines;
	}

	@Test
	public void managerWritesAccuracyAndConfidence() throws Exception {
		new Manager(src, trg).startWorking(name);
		accuracyLines(name + "_" + Manager.OUTFILENAME);
		// The confidence file is checked only for having at least as many lines as there are
		// stream rows.
		assertTrue(Files.readAllLines(new File(name + "_confidence_" + Manager.OUTFILENAME).toPath()).size() >= STREAM_SIZE);
	}

	@Test
	public void sourceOnlyBaselineWritesAccuracyAndConfidence() throws Exception {
		new Manager_Baseline(src, trg).startWorking(name, true, false);
		accuracyLines(name + "_" + Manager.OUTFILENAME);
		assertTrue(Files.readAllLines(new File(name + "_confidence_" + Manager.OUTFILENAME).toPath()).size() >= STREAM_SIZE);
	}

	@Test
	public void kmmBaselineRetrainsEveryWindow() throws Exception {
		Manager.IDENTIFIER = "mgrtest_100_mkmm_";
		Manager.OUTFILENAME = Manager.IDENTIFIER + "_out.csv";
		Baseline_KMM baseline = new Baseline_KMM(src, trg);
		Method startWorking = Baseline_KMM.class.getDeclaredMethod("startWorking", String.class);
		// setAccessible(true) lets the test call the declared method regardless of its access
		// modifier.
		startWorking.setAccessible(true);
		startWorking.invoke(baseline, name);

		accuracyLines(name + "_" + Manager.OUTFILENAME);
		// One KMM run for the initial model and one at the window's end, three files each.
		assertEquals(6, tmp.getRoot().list((dir, file) -> file.startsWith(Manager.IDENTIFIER)).length);
	}
}
