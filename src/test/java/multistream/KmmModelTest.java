/*
 * Tests KMM-weighted training in Model and the kmm.py script it relies on. The first two tests
 * point the static Manager.IDENTIFIER and TEMPDIR at a temporary folder, train on one sample
 * weighted toward a target sample, and check predictions. The third test runs kmm.py as a child
 * process, so "python" must be on the path and kmm.py must be in the working directory.
 */
package multistream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class KmmModelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void kmmWeightedModelPredictsTheTargetRows() throws Exception {
		Manager.IDENTIFIER = "kmmtest";
		// The trailing separator is kept because the test expects files named with the "kmmtest_"
		// prefix to appear directly in the temporary folder.
		Manager.TEMPDIR = tmp.getRoot().getPath() + File.separator;
		ArrayList<Data> train = TestData.rows(300, 1);
		ArrayList<Data> target = TestData.rows(200, 2);

		Model model = new Model();
		// The first argument gives the labelled rows, and the second gives the rows the weights
		// should favour.
		model.train(train, target);
		ArrayList<ModelResult> results = model.test(target);

		assertEquals(target.size(), results.size());
		int right = 0;
		for (int i = 0; i < target.size(); i++)
			if (results.get(i).getPrediction() == target.get(i).Y)
				right++;
		// Accuracy must exceed 80%, that is, more than 160 of the 200 target rows.
		assertTrue("accuracy " + right, right > 0.8 * target.size());
		// The KMM files were moved out of the working directory.
		assertEquals(3, tmp.getRoot().list((dir, name) -> name.startsWith("kmmtest_")).length);
	}

	@Test
	public void rowsUnlikeTheTestRowsDoNotShapeTheModel() throws Exception {
		Manager.IDENTIFIER = "kmmtest";
		Manager.TEMPDIR = tmp.getRoot().getPath() + File.separator;
		ArrayList<Data> train = TestData.rows(200, 3);
		// A third class lies far from every test row, so KMM gives its rows no weight.
		ArrayList<Data> far = new ArrayList<Data>();
		for (int i = 0; i < 50; i++)
			far.add(new Data((20 + 0.01 * i) + ",20,2.0", ","));
		train.addAll(far);

		Model model = new Model();
		// The test rows all lie in [0, 1)², far from the class-2 rows.
		model.train(train, TestData.rows(200, 4));
		for (ModelResult result : model.test(far))
			assertTrue(result.getPrediction() != 2.0);
	}

	@Test
	public void kmmScriptWeighsRowsLikeTheTestRowsHigher() throws Exception {
		File train = tmp.newFile("train.csv"), test = tmp.newFile("test.csv");
		File beta = new File(tmp.getRoot(), "beta.csv");
		try (FileWriter w = new FileWriter(train)) {
			// Rows 0-19 lie near the test rows, rows 20-39 far from them.
			for (int i = 0; i < 40; i++)
				w.write((i < 20 ? 0.1 * (i % 5) : 5 + 0.1 * (i % 5)) + "," + 0.05 * (i % 4) + "\n");
		}
		try (FileWriter w = new FileWriter(test)) {
			for (int i = 0; i < 30; i++)
				w.write(0.1 * (i % 5) + 0.02 + "," + 0.05 * (i % 3) + "\n");
		}
		// The arguments are the training file, the test file and the file to write the weights to.
		Process p = new ProcessBuilder("python", "kmm.py", train.getPath(), test.getPath(), beta.getPath())
				.redirectErrorStream(true).start();
		// The script's merged output is read before waitFor so the child can't stall on a full
		// pipe, and it becomes the failure message.
		assertEquals(new String(p.getInputStream().readAllBytes()), 0, p.waitFor());

		List<String> lines = Files.readAllLines(beta.toPath());
		// One weight per training row, in file order.
		assertEquals(40, lines.size());
		double near = Double.MAX_VALUE, far = 0;
		for (int i = 0; i < 40; i++) {
			double weight = Double.parseDouble(lines.get(i));
			assertTrue(weight >= 0 && weight <= 1000);
			if (i < 20)
				near = Math.min(near, weight);
			else
				far = Math.max(far, weight);
		}
		// Taking the near minimum against the far maximum means every near row must outweigh every
		// far row.
		assertTrue("near " + near + " far " + far, near > far);
	}
}
