/*
 * Tests Stream's reading of headerless CSV files, where two streams share one classNum list so
 * that a label gets the same index in both. The third constructor argument sets how many leading
 * rows become initial data, and getData then returns the following rows, or null past the end.
 */
package multistream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class StreamTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File file = tmp.newFile(name);
		try (FileWriter writer = new FileWriter(file)) {
			writer.write(text);
		}
		return file.getPath();
	}

	@Test
	public void sharedLabelsInitialDataAndEnd() throws Exception {
		ArrayList<String> classNum = new ArrayList<String>();
		// Asking for two initial rows leaves one row for getData.
		Stream source = new Stream(write("s.csv", "1,2,b\n3,4,a\n5,6,b\n"), classNum, 2);
		Stream target = new Stream(write("t.csv", "7,8,a\n9,10,c\n"), classNum, 1);

		assertEquals(2, source.getInitialData().size());
		// Labels get indices in the order they are first seen, so b is 0 and a is 1.
		assertEquals(0.0, source.getInitialData().get(0).Y, 0);
		assertEquals(1.0, source.getInitialData().get(1).Y, 0);
		// Index 0 counts from the first row after the initial data, here 5,6,b.
		assertEquals(5.0, source.getData(0).X[0], 0);
		assertNull(source.getData(1));

		// "a" keeps the index the source stream gave it; "c" is new.
		assertEquals(1.0, target.getInitialData().get(0).Y, 0);
		// Since classNum already holds b and a, c gets index 2.
		assertEquals(2.0, target.getData(0).Y, 0);
		assertNull(target.getData(1));
	}
}
