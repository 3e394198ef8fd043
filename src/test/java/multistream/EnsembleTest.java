/*
 * Tests how Ensemble fills and replaces its models, and how it scores a source row. The first test
 * trains into empty slots, then installs three hand-weighted models to see which slot a new model
 * overwrites.
 */
package multistream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;

import org.junit.Test;

public class EnsembleTest {

	/**
	 * Sets only sweight and tconfidence, the two scores this test varies between models.
	 */
	private static Model weighted(double sweight, double tconfidence) {
		Model model = new Model();
		model.sweight = sweight;
		model.tconfidence = tconfidence;
		return model;
	}

	@Test
	public void emptySlotsFillFirstThenTheLeastDesirableModelIsReplaced() throws Exception {
		ArrayList<Data> source = TestData.rows(100, 3), target = TestData.rows(100, 4);
		Ensemble ensemble = new Ensemble(3);
		// The returned index is the slot just filled, so empty slots are taken in order: 0 and
		// then 1.
		assertEquals(0, ensemble.trainNewModel(source, target, true));
		assertEquals(1, ensemble.trainNewModel(source, target, true));

		Model best = weighted(2.0, 0.9), worst = weighted(0.5, 0.3), middle = weighted(1.0, 0.6);
		// Slot 1 holds the model lowest in both sweight and tconfidence, and that slot is expected
		// to be replaced.
		ensemble.ensembleModels = new Model[] { best, worst, middle };
		assertEquals(1, ensemble.trainNewModel(source, target, true));
		assertSame(best, ensemble.ensembleModels[0]);
		assertNotSame(worst, ensemble.ensembleModels[1]);
		assertSame(middle, ensemble.ensembleModels[2]);
	}

	@Test
	public void sourceEvaluationScoresRightOrWrong() throws Exception {
		Ensemble ensemble = new Ensemble(2);
		ensemble.trainNewModel(TestData.rows(200, 5), TestData.rows(50, 6), true);
		// Under TestData's rule, features 0.9 + 0.9 = 1.8 > 1 call for label 1, so "right" is
		// labelled correctly and "wrong" is not.
		Data right = new Data("0.9,0.9,1", ","), wrong = new Data("0.9,0.9,0", ",");

		ModelResult hit = ensemble.evaluateEnsemble(right, true);
		assertEquals(1.0, hit.getPrediction(), 0);
		// The test expects a correct source prediction to be scored 1.0 and the confidence to be
		// −1.
		assertEquals(-1.0, hit.getConfidence(), 0);
		assertEquals(0.0, ensemble.evaluateEnsemble(wrong, true).getPrediction(), 0);
	}
}
