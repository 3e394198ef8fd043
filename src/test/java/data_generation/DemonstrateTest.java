/*
 * Tests the drift-splitting demo end to end, along with two of its helpers. The first test writes
 * an ARFF file whose class rule flips partway through. It runs main with standard output captured
 * and checks the two stream CSV files against every changepoint main prints. The other two tests
 * call splitInstances and writeInstanceToFile directly on tiny in-memory Weka data sets.
 */
package data_generation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import weka.core.Attribute;
import weka.core.DenseInstance;
import weka.core.Instances;

public class DemonstrateTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void mainSplitsEachDroppedConceptIntoTheStreamFiles() throws Exception {
		// The class follows x < 0.5 for 600 rows, then flips.
		File arff = tmp.newFile("drift.arff");
		// Seed 1 makes the rows, and so the changepoints main prints, the same on every run.
		Random rand = new Random(1);
		try (FileWriter w = new FileWriter(arff)) {
			w.write("@relation drift\n@attribute x numeric\n@attribute y numeric\n@attribute class {a,b}\n@data\n");
			for (int i = 0; i < 900; i++) {
				double x = rand.nextDouble();
				// Comparing two booleans inverts the rule at row 600. At row 100, x = 0.3 gives
				// true == true, so "a". At row 700, the same x gives true == false, so "b".
				w.write(x + "," + rand.nextDouble() + "," + ((x < 0.5) == (i < 600) ? "a" : "b") + "\n");
			}
		}
		// This is a prefix without an extension, and the stream files are read from it plus
		// "_source_stream.csv" and "_target_stream.csv".
		String name = new File(tmp.getRoot(), "drift").getPath();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush is on so that every printed line reaches the buffer, and the finally block
		// restores System.out even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			Demonstrate.main(new String[] { arff.getPath(), name });
		} finally {
			System.setOut(out);
		}

		int source = 0, target = 0;
		// Each changepoint is the size of one dropped concept, expected to go half rounded down to
		// the source and the rest to the target. For example, 301 gives 150 and 151.
		Matcher m = Pattern.compile("Estimated Changepoint is (\\d+)").matcher(printed.toString());
		while (m.find()) {
			int dropped = Integer.parseInt(m.group(1));
			source += dropped / 2;
			target += dropped - dropped / 2;
		}
		// This fails if no changepoint was printed, because then both expected counts would be
		// zero and the file checks would prove nothing.
		assertTrue(source > 0);
		List<String> sourceLines = Files.readAllLines(new File(name + "_source_stream.csv").toPath());
		assertEquals(source, sourceLines.size());
		assertEquals(target, Files.readAllLines(new File(name + "_target_stream.csv").toPath()).size());
		// Each line holds x, y and the class with no header, so the first line already has three
		// fields.
		assertEquals(3, sourceLines.get(0).split(",").length);
	}

	@Test
	public void splitMovesSevenPortionsAndGivesTheRestToTheTarget() throws Exception {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("x"));
		// The values 0 to 22 make each row identifiable, so the checks below can locate and total
		// them.
		Instances concept = new Instances("concept", attributes, 23);
		for (int i = 0; i < 23; i++)
			concept.add(new DenseInstance(1.0, new double[] { i }));

		Instances[] streams = Demonstrate.splitInstances(concept);

		int source = streams[0].numInstances();
		// The test expects the source to take three or four of seven three-row portions, which
		// covers 21 of the 23 rows.
		assertTrue("source " + source, source == 9 || source == 12);
		assertEquals(23 - source, streams[1].numInstances());
		// The two leftover rows stay in the input and end the target.
		assertEquals(2, concept.numInstances());
		// The target ends with 22, the input's last row, so the leftovers come after the moved
		// portions.
		assertEquals(22.0, streams[1].lastInstance().value(0), 0);
		double sum = 0;
		for (Instances stream : streams)
			for (int i = 0; i < stream.numInstances(); i++)
				sum += stream.instance(i).value(0);
		// The sum 0+…+22 = 22·23/2 = 253 is a cheap check that no value was lost or counted twice
		// across both streams.
		assertEquals(22 * 23 / 2, sum, 0);
	}

	@Test
	public void writeInstanceToFileWritesOneCommaSeparatedLine() throws Exception {
		ArrayList<Attribute> attributes = new ArrayList<Attribute>();
		attributes.add(new Attribute("x"));
		attributes.add(new Attribute("y"));
		Instances data = new Instances("data", attributes, 1);
		data.add(new DenseInstance(1.0, new double[] { 1.5, 2 }));
		StringWriter text = new StringWriter();
		try (BufferedWriter bw = new BufferedWriter(text)) {
			Demonstrate.writeInstanceToFile(bw, data.instance(0));
		}
		// Both attributes are numeric, so 2 prints as "2.0", and the line has no trailing comma.
		assertEquals("1.5,2.0\n", text.toString());
	}
}
