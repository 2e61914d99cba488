/*
 * Runs SimulateCohort and Masa end to end through their main methods on the example files, and
 * checks their output files against values recomputed with the shared Beagle reader. One
 * simulation, run before all tests, writes cohort.1.bgl and cohort.2.bgl into a temporary folder
 * that the Masa tests then read. Before each Masa run, masa restores Masa's static non-final
 * fields to the values captured before any run. Result tables are read by column from OUT.pvalues.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import buhmlib.BitMatrix;
import buhmlib.BuhmFileReader;
import buhmlib.Marker;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job of both programs through their own main, on the example input, with a cohort that
 * SimulateCohort writes as Masa's input.
 */
public class JobsTest {
	private static final String EXAMPLE = "../example/";
	/**
	 * Two cohorts are simulated with seed 2; withOut appends the output prefix as the value of the
	 * final --out.
	 */
	private static final String[] SIMULATE = {"--reference", EXAMPLE + "reference.bgl", "--marker", EXAMPLE + "reference.markers",
			"--tag", EXAMPLE + "tags.txt", "--cohort_param", "300", "200", "2", "--relative_risk", "1.5", "--seed", "2", "--out"};

	@ClassRule public static TemporaryFolder dir = new TemporaryFolder();
	/**
	 * Filled once in simulate, before any Masa.main, and replayed by masa before every run.
	 */
	private static final Map<Field, Object> masaDefaults = new HashMap<Field, Object>();

	@BeforeClass public static void simulate() throws Exception {
		// Masa keeps its options in static fields from one main to the next: each run starts from the defaults
		for (Field f : Masa.class.getDeclaredFields()) {
			// Only static non-final fields are captured, since a static final field cannot be
			// reset through Field.set.
			if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
				f.setAccessible(true);
				masaDefaults.put(f, f.get(null));
			}
		}
		// One simulation for the whole class: every Masa test reads its cohort.1.bgl.
		SimulateCohort.main(withOut("cohort"));
	}

	private static String[] withOut(String name) {
		String[] args = Arrays.copyOf(SIMULATE, SIMULATE.length + 1);
		args[SIMULATE.length] = path(name);
		return args;
	}

	private static String path(String name) {
		return new File(dir.getRoot(), name).getPath();
	}

	private static List<String> lines(String file) throws Exception {
		return Files.readAllLines(Paths.get(file));
	}

	/** The given column of each row of OUT.pvalues. */
	private static List<String> column(String out, int col) throws Exception {
		List<String> values = new ArrayList<String>();
		for (String line : lines(out + ".pvalues")) {
			// Header lines starting with '#' are skipped, and each field is trimmed after
			// splitting on tabs.
			if (!line.startsWith("#")) values.add(line.split("\t")[col].trim());
		}
		return values;
	}

	/** Masa's arguments for the example reference and the first simulated cohort, writing to name. */
	private static List<String> masaArgs(String name, String... options) {
		List<String> args = new ArrayList<String>(Arrays.asList("--reference", EXAMPLE + "reference.bgl",
				"--marker", EXAMPLE + "reference.markers", "--cohort", path("cohort.1.bgl"), "--out", path(name)));
		args.addAll(Arrays.asList(options));
		return args;
	}

	private static String masa(String name, String... options) throws Exception {
		// Fields are reset first; otherwise an option such as --prior or --method set by an
		// earlier test would stay in force.
		for (Map.Entry<Field, Object> e : masaDefaults.entrySet()) e.getKey().set(null, e.getValue());
		Masa.main(masaArgs(name, options).toArray(new String[0]));
		return path(name);
	}

	private static HashMap<String, Integer> index(ArrayList<Marker> markers) {
		HashMap<String, Integer> index = new HashMap<String, Integer>();
		for (int i=0; i<markers.size(); i++) index.put(markers.get(i).rsid, i);
		return index;
	}

	private static BuhmFileReader read(String file, ArrayList<Marker> markers) {
		BuhmFileReader reader = new BuhmFileReader(file);
		reader.readBeagleFormatFile(index(markers), markers);
		return reader;
	}

	/** Masa's frequency of the set allele, by rsid. */
	private static Map<String, Double> frequencies(BuhmFileReader reader) {
		// The r-th frequency is paired with the r-th rsid; both follow the order of the M lines.
		ArrayList<Double> maf = Masa.computeMaf(reader.getDataAfterReadingBeagleFormatFile());
		Map<String, Double> freq = new HashMap<String, Double>();
		for (int r=0; r<maf.size(); r++) freq.put(reader.getRsidsAfterReadingBeagleFormatFile().get(r), maf.get(r));
		return freq;
	}

	@Test public void simulateCohortWritesTagsCasesThenControlsRepeatably() throws Exception {
		ArrayList<Marker> markers = new BuhmFileReader(EXAMPLE + "reference.markers").readBeagleFormatMarkerFile();
		HashMap<String, Integer> index = index(markers);
		List<Boolean> statuses = new ArrayList<Boolean>();
		// 600 case columns, then 400 controls: twice the 300 and 200 given to --cohort_param.
		for (int c=0; c<1000; c++) statuses.add(c < 600);
		// A second run with the same arguments and seed, compared byte for byte below.
		SimulateCohort.main(withOut("again"));
		for (int n=1; n<=2; n++) {
			String file = path("cohort." + n + ".bgl");
			BuhmFileReader reader = read(file, markers);
			assertEquals(lines(EXAMPLE + "tags.txt"), reader.getRsidsAfterReadingBeagleFormatFile());
			assertEquals(statuses, reader.getHaplotypeAffectionStatusAfterReadingBeagleFormatFile());
			// the bits read back are the alleles written
			BitMatrix data = reader.getDataAfterReadingBeagleFormatFile();
			int row = 0;
			for (String line : lines(file)) {
				if (!line.startsWith("M ")) continue;
				String[] f = line.split(" ");
				String[] alleles = markers.get(index.get(f[1])).alleles;
				assertEquals(1000, f.length - 2);
				// A set bit must have been written as the marker's alleles[1], a clear bit as
				// alleles[0].
				for (int c=0; c<1000; c++) assertEquals(alleles[data.getBool(row, c) ? 1 : 0], f[c+2]);
				row++;
			}
			assertArrayEquals(Files.readAllBytes(Paths.get(file)), Files.readAllBytes(Paths.get(path("again." + n + ".bgl"))));
		}
		// Only cohort.1 and cohort.2 are written.
		assertFalse(new File(path("cohort.3.bgl")).exists());
	}

	@Test(timeout = 60000) public void masaListsSnpsFailingMafQcAndTestsTheRest() throws Exception {
		double threshold = 0.3;
		String out = masa("qc", "--maf_threshold", "" + threshold);
		ArrayList<Marker> markers = new BuhmFileReader(EXAMPLE + "reference.markers").readBeagleFormatMarkerFile();
		BuhmFileReader reference = read(EXAMPLE + "reference.bgl", markers);
		BuhmFileReader cohort = read(path("cohort.1.bgl"), markers);
		Map<String, Double> referenceFreq = frequencies(reference), cohortFreq = frequencies(cohort);
		List<String> excludedCohort = new ArrayList<String>(), kept = new ArrayList<String>(), excludedReference = new ArrayList<String>();
		for (String rsid : cohort.getRsidsAfterReadingBeagleFormatFile()) {
			// With a threshold of 0.3, a SNP is kept only when both of its frequencies lie
			// strictly between 0.3 and 0.7; 0.3 or 0.7 in either file excludes it.
			double low = Math.min(referenceFreq.get(rsid), cohortFreq.get(rsid));
			double high = Math.max(referenceFreq.get(rsid), cohortFreq.get(rsid));
			(low <= threshold || high >= 1 - threshold ? excludedCohort : kept).add(rsid);
		}
		for (String rsid : reference.getRsidsAfterReadingBeagleFormatFile()) {
			double freq = referenceFreq.get(rsid);
			// A reference SNP is also excluded when it failed in the cohort, so the reference list
			// holds the cohort list plus the reference-only failures.
			if (freq <= threshold || freq >= 1 - threshold || excludedCohort.contains(rsid)) excludedReference.add(rsid);
		}
		// Ensures the threshold really excludes some SNPs, so the list comparisons below are not
		// trivially empty.
		assertFalse(excludedCohort.isEmpty());
		assertEquals(excludedCohort, lines(out + ".excludedSNPs_from_cohort"));
		assertEquals(excludedReference, lines(out + ".excludedSNPs_from_reference"));
		// Column 0 lists the tested rsids in cohort order.
		assertEquals(kept, column(out, 0));
	}

	@Test public void masaPermutationPvaluesAreRepeatableSharesOfThePermutations() throws Exception {
		List<String> pvalues = column(masa("permute", "--permute", "40", "--seed", "9"), 5);
		// A second run with seed 9 must reproduce column 5 exactly.
		assertEquals(pvalues, column(masa("permuteAgain", "--permute", "40", "--seed", "9"), 5));
		for (String p : pvalues) {
			// Each p-value is a share of the 40 permutations, so times 40 it must be a whole
			// number: 0.125 gives 5.
			double permutations = Double.parseDouble(p) * 40;
			assertEquals(Math.rint(permutations), permutations, 1e-9);
		}
	}

	@Test public void masaMvnGivesOneRowPerKeptReferenceSnp() throws Exception {
		String out = masa("mvn", "--method", "mvn", "--permute", "20");
		List<String> kept = new ArrayList<String>();
		// The MVN method gives a row for each reference marker that is not excluded, in marker
		// file order.
		for (String line : lines(EXAMPLE + "reference.markers")) kept.add(line.split(" ")[0]);
		kept.removeAll(lines(out + ".excludedSNPs_from_reference"));
		assertEquals(kept, column(out, 0));
		List<String> rows = lines(out + ".pvalues");
		// Every line, including any header, has as many tab-separated fields as the first.
		for (String row : rows) assertEquals(rows.get(0).split("\t").length, row.split("\t").length);
		// without a positive --permute there is no permutation distribution: a user error, and no output
		List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), "Masa"));
		command.addAll(masaArgs("mvn0", "--method", "mvn", "--permute", "0"));
		Process run = new ProcessBuilder(command).redirectErrorStream(true).start();
		// Drains the merged output so the child cannot block on a full pipe before it exits.
		while (run.getInputStream().read() >= 0) {}
		// An exit status of 255 and no .pvalues file mark the rejected run.
		assertEquals(255, run.waitFor());
		assertFalse(new File(path("mvn0.pvalues")).exists());
	}

	@Test(timeout = 60000) public void masaPriorChangesTheCorrectedPvalues() throws Exception {
		// Supplying the example prior file must change at least one value in column 5.
		assertNotEquals(column(masa("noPrior"), 5), column(masa("prior", "--prior", EXAMPLE + "prior.txt"), 5));
	}
}
