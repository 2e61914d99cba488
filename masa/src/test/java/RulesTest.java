/*
 * Checks two rules on small inputs: how BuhmFileReader turns a Beagle marker file and a phased
 * file into rsids, case flags and bits, and how Masa turns a score and a permutation distribution
 * into a p-value. Inputs are written as UTF-8 files in a temporary folder that JUnit creates for
 * each test.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import buhmlib.BitMatrix;
import buhmlib.BuhmFileReader;
import buhmlib.Marker;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The rules that the jobs rest on: the Beagle reader and the permutation p-value. */
public class RulesTest {
	@Rule public TemporaryFolder dir = new TemporaryFolder();

	private String write(String name, String text) throws Exception {
		File f = dir.newFile(name);
		Files.write(f.toPath(), text.getBytes("UTF-8"));
		return f.getPath();
	}

	@Test public void beagleReaderSkipsCommentsSetsSecondAlleleAndReadsCases() throws Exception {
		ArrayList<Marker> markers = new BuhmFileReader(write("m", "rs1 100 A G\nrs2 200 C T\n")).readBeagleFormatMarkerFile();
		assertEquals(200, markers.get(1).pos);
		assertArrayEquals(new String[]{"C", "T"}, markers.get(1).alleles);
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		index.put("rs1", 0);
		index.put("rs2", 1);

		BuhmFileReader reader = new BuhmFileReader(write("c.bgl",
				"# comment\nI id P1 P1 P2 P2\nA disease 2 2 1 1\nM rs1 A G A A\n# M rs1 G G G G\nM rs2 T T C C\n"));
		reader.readBeagleFormatFile(index, markers);
		assertEquals(Arrays.asList("rs1", "rs2"), reader.getRsidsAfterReadingBeagleFormatFile());
		assertEquals(Arrays.asList(true, true, false, false), reader.getHaplotypeAffectionStatusAfterReadingBeagleFormatFile());
		BitMatrix data = reader.getDataAfterReadingBeagleFormatFile();
		assertEquals(2, data.numRows());
		assertEquals(4, data.numColumns());
		// Bits are set where the allele equals alleles[1]: rs1 has set allele G, so A G A A gives
		// false true false false; rs2 has set allele T, so T T C C gives true true false false.
		boolean[][] expected = {{false, true, false, false}, {true, true, false, false}};
		for (int r=0; r<2; r++) {
			for (int c=0; c<4; c++) assertEquals(expected[r][c], data.getBool(r, c));
		}

		// a reference panel has no A line
		reader = new BuhmFileReader(write("r.bgl", "I id P1 P1\nM rs1 A G\n"));
		// The marker list and index from the first file are reused; only the phased file changes.
		reader.readBeagleFormatFile(index, markers);
		assertTrue(reader.getHaplotypeAffectionStatusAfterReadingBeagleFormatFile().isEmpty());
	}

	@Test public void pvalueIsTheShareOfPermutationsAtLeastTheScore() {
		ArrayList<Double> distribution = new ArrayList<Double>(Arrays.asList(1.0, 2.0, 2.0, 3.0));
		// The p-value is the share of distribution values at least the score: 2.0 is met by 2, 2
		// and 3, giving 3 of 4 = 0.75, while 3.5 is met by none, giving 0.
		assertEquals(1.0, Masa.computePvalueGivenDistribution(0.5, distribution), 0.0);
		assertEquals(1.0, Masa.computePvalueGivenDistribution(1.0, distribution), 0.0);
		assertEquals(0.75, Masa.computePvalueGivenDistribution(2.0, distribution), 0.0);
		assertEquals(0.25, Masa.computePvalueGivenDistribution(2.5, distribution), 0.0);
		assertEquals(0.25, Masa.computePvalueGivenDistribution(3.0, distribution), 0.0);
		assertEquals(0.0, Masa.computePvalueGivenDistribution(3.5, distribution), 0.0);
	}
}
