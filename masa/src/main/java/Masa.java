/*
 * Runs a case/control association scan over haplotype data and writes corrected p-values.
 * handleArguments fills the static fields, and doIt then does the work in one pass. doIt reads the
 * marker, reference and cohort files and maps each cohort SNP to its reference row. It drops SNPs
 * by MAF and links every kept reference SNP to nearby cohort SNPs by correlation, either as one
 * best tag (eskin) or as a set of proxies with a correlation matrix (mvn). Cohort z-scores are
 * turned into per-SNP scores, and each score becomes a corrected p-value, analytically or against
 * a distribution of maxima from label permutations. Everything is shared through static fields, so
 * handleArguments must run before doIt.
 */
import buhmlib.BitMatrix;
import buhmlib.BuhmFileReader;
import buhmlib.BuhmFileWriter;
import buhmlib.Marker;

import cern.colt.matrix.DoubleFactory1D;
import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;
import cern.colt.matrix.doublealgo.Statistic;
import cern.colt.matrix.linalg.Algebra;
import cern.colt.matrix.linalg.Blas;
import cern.colt.matrix.linalg.CholeskyDecomposition;
import cern.colt.matrix.linalg.SeqBlas;
import cern.jet.stat.Probability;

import com.google.common.primitives.Ints;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

/**
 * All state is static; random_ and halfWindow_ are set only in handleArguments, so calling doIt
 * first would leave random_ null and every tag window a single SNP wide.
 */
public class Masa {
	private static String referenceFile_;
	private static String markerFile_;
	private static String cohortFile_;
	private static String priorFile_ = "";
	private static String method_ = "eskin";
	
	private static int numReferenceHap_;
	private static int numCaseHap_;
	private static int numControlHap_;
	private static int numTotalHap_;
	/**
	 * Harmonic-mean sample size 2ab/(a+b); for example 1000 case and 3000 control haplotypes give
	 * 2*1000*3000/4000 = 1500, and zero haplotypes on either side give 0.
	 */
	private static double numEffectiveHap_;
	
	/**
	 * Prefix for the three output files: .excludedSNPs_from_reference, .excludedSNPs_from_cohort
	 * and .pvalues.
	 */
	private static String outputFile_ = "outFile";
	/**
	 * Any value <= 0 selects the analytic path for eskin and makes handleArguments exit for mvn.
	 */
	private static int numPermute_ = -1;
	private static int window_ = 100;
	/**
	 * window_ / 2 with integer division, so a window of 100 or 101 both give 50 cohort SNPs on
	 * each side of the centre, up to 101 in all.
	 */
	private static int halfWindow_;
	private static double relativeRisk_ = 1.2;
	private static boolean verbose_ = false;
	private static boolean printerr_ = false;
	private static int seed_ = 0;
	/**
	 * Seeded from seed_, so the same seed reproduces the same sequence of label shuffles.
	 */
	private static Random random_;
	
    // for MVN method only 
    private static int maxNumProxies_ = 20;

	// QC monomorphic SNPs and SNPs of < maf_threshold MAF in both reference and cohort datasets
	private static double mafThreshold_ = 0.01;
    /**
     * Compared with |r| using a strict greater-than, so a proxy with |r| exactly at the threshold
     * is not kept.
     */
    private static double proxyRthreshold_ = 0.3;
    
    /**
     * Used by calculateRmat: off-diagonal correlations are scaled by 1 - 0.01 and the diagonal
     * stays at 1, so r = 0.8 becomes 0.792.
     */
    private static final double correlationReduceFactor_ = 0.01;
    
	/**
	 * Argument handling must come first because it sets the seeded generator and the half window
	 * that doIt relies on.
	 */
	public static void main(String[] args) {
		handleArguments(args);
		doIt();
	}
	
	/**
	 * OptionBuilder keeps its pending settings in static state, so each block of calls has to end
	 * with create() before the next option is started.
	 */
	private static void handleArguments(String[] args) {
		Options options = new Options();

        // --reference
		OptionBuilder.withLongOpt("reference");
		OptionBuilder.withDescription("Phased reference data haplotype file in Beagle format");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		// A missing required option makes parse throw a ParseException, which is handled below by
		// printing the help and exiting.
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create());
		
		// --marker
		OptionBuilder.withLongOpt("marker");
		OptionBuilder.withDescription("Marker file in Beagle marker file format");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create());

		// --cohort
		OptionBuilder.withLongOpt("cohort");
		OptionBuilder.withDescription("Cohort file (case/control data) in Beagle format");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create());

		// --method
		OptionBuilder.withLongOpt("method");
		OptionBuilder.withDescription("Multi-threshold association testing method ('eskin' or 'mvn') (default=eskin)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		options.addOption(OptionBuilder.create());
				
		// -- prior
		OptionBuilder.withLongOpt("prior");
		OptionBuilder.withDescription("Prior information file");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		options.addOption(OptionBuilder.create());

		// --out
        OptionBuilder.withLongOpt("out");
		OptionBuilder.withDescription("Output file prefix (default='outFile')");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		options.addOption(OptionBuilder.create());
		
		// --window
		OptionBuilder.withLongOpt("window");
		OptionBuilder.withDescription("Number of nearby SNPs to look up tags (default=100)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("SIZE");
		options.addOption(OptionBuilder.create());
		
		// -- permute
		OptionBuilder.withLongOpt("permute");
		OptionBuilder.withDescription("Perform permutation <NUM> times instead of assuming independent markers (required for MVN method)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("NUM");
		options.addOption(OptionBuilder.create());
		
		// -- relative_risk
		OptionBuilder.withLongOpt("relative_risk");
		OptionBuilder.withDescription("Prior information of target relative risk (default=1.2)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FLOAT");
		options.addOption(OptionBuilder.create());
		
		// -- maf_threshold
		OptionBuilder.withLongOpt("maf_threshold");
		OptionBuilder.withDescription("Remove SNPs of MAF below this threshold both in reference and cohort (default=0.01)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FLOAT");
		options.addOption(OptionBuilder.create());

		
		// for MVN method only
		// -- mvn_max_num_proxy
		OptionBuilder.withLongOpt("mvn_max_num_proxy");
		OptionBuilder.withDescription("In MVN method, maximum number of proxies per tested putative causal SNP (default=20)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		options.addOption(OptionBuilder.create());

		// -- mvn_proxy_r_threshold
		OptionBuilder.withLongOpt("mvn_proxy_r_threshold");
		OptionBuilder.withDescription("In MVN method, select nearby SNP only if |r| is above this value (default=0.3)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FLOAT");
		options.addOption(OptionBuilder.create());
		
		// -- seed
		OptionBuilder.withLongOpt("seed");
		OptionBuilder.withDescription("Random number generator seed (default=0)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		options.addOption(OptionBuilder.create());

		
		// -- parse the command line arguments
		CommandLineParser parser = new PosixParser();
		try {
			// The three required file paths are read first; every other field keeps its default
			// unless its option is present.
			CommandLine line = parser.parse(options, args);
            referenceFile_ = line.getOptionValue("reference");
			markerFile_ = line.getOptionValue("marker");
			cohortFile_ = line.getOptionValue("cohort");
			
			if (line.hasOption("method")) {method_ = line.getOptionValue("method");}
			// Only the two exact lowercase strings are accepted; anything else ends the process
			// with status -1.
			if (!method_.equals("eskin") && !method_.equals("mvn")) {
				System.err.println("method option requires 'eskin' or 'mvn'");
				System.exit(-1);
			}
			
			if (line.hasOption("prior")) {priorFile_ = line.getOptionValue("prior");}
			if (line.hasOption("out")) {outputFile_ = line.getOptionValue("out");}
			if (line.hasOption("window")) {window_ = Integer.valueOf(line.getOptionValue("window"));}
			if (line.hasOption("permute")) {
				numPermute_ = Integer.valueOf(line.getOptionValue("permute"));
			}
			// The check runs after the optional read, so mvn is rejected both when --permute is
			// absent and when it is given as 0 or less.
			if (numPermute_ <= 0) {
				if (method_.equals("mvn")) {
					System.err.println("MVN method requires -permute option");
					System.exit(-1);
				}
			}
			// Computed only after --window is read, so the half window always matches the window
			// actually used.
			halfWindow_ = window_ / 2;
			if (line.hasOption("relative_risk")) {relativeRisk_ = Double.valueOf(line.getOptionValue("relative_risk"));}
			if (line.hasOption("mvn_max_num_proxy")) {maxNumProxies_ = Integer.valueOf(line.getOptionValue("mvn_max_num_proxy"));}
			if (line.hasOption("mvn_proxy_r_threshold")) {proxyRthreshold_ = Double.valueOf(line.getOptionValue("mvn_proxy_r_threshold"));}
			if (line.hasOption("maf_threshold")) {mafThreshold_ = Double.valueOf(line.getOptionValue("maf_threshold"));}
			
			if (line.hasOption("seed")) {seed_ = Integer.valueOf(line.getOptionValue("seed"));}
			// The generator is created even when no permutation is requested, so permuteBooleans
			// never finds random_ null once this method has returned.
			random_ = new Random(seed_);
			
		} catch (ParseException e) {
			System.err.println(e.getMessage());
			printHelp(options);
			System.exit(-1);
		}
	}
	
	/**
	 * printHelp ends the process with status -1 itself, so the exit call after it in the catch
	 * block is not reached.
	 */
	private static void printHelp(Options options) {
		// -- print the help
		HelpFormatter formatter = new HelpFormatter();
		// With the prefix set to a single dash, the help text lists long options as -reference,
		// -marker and so on.
		formatter.setLongOptPrefix("-");
		formatter.setWidth(100);
		formatter.setOptionComparator(null);

		System.out.println("----------------------------------------------------");
		formatter.printHelp("java -jar Masa.jar [options]", options );
		System.out.println("----------------------------------------------------");
		System.out.println(" For detailed description of usage, please visit");
		System.out.println("  http://docs.example");
		System.out.println("----------------------------------------------------");
		System.out.println();
		System.exit(-1);
	}
	
	/**
	 * Steps run in a fixed order. Files are read and mapped, QC excludes SNPs, cohort data are
	 * reduced to the kept rows, and tag structures are built. Z-scores and scores follow, then
	 * p-values, then output. Each step depends on the index lists left by the one before it.
	 */
	private static void doIt() {
		// read the entire marker file and build marker/rsid hash
		if (verbose_) System.err.printf("Reading marker file\n");
		BuhmFileReader bfr = new BuhmFileReader(markerFile_);
		ArrayList<Marker> markers = bfr.readBeagleFormatMarkerFile();

		if (verbose_) System.err.printf("Building RSID hash\n");
		// Maps rsid to its position in the marker list; a repeated rsid keeps the index of its
		// last occurrence.
		HashMap<String, Integer> markerIdxMap = new HashMap<String, Integer>();
		for (int i=0; i<markers.size(); i++) {
			markerIdxMap.put(markers.get(i).rsid, i);
		}

		// read reference file
		if (verbose_) System.err.printf("Reading reference file\n");
		bfr = new BuhmFileReader(referenceFile_);
		bfr.readBeagleFormatFile(markerIdxMap, markers);
		BitMatrix referenceData = bfr.getDataAfterReadingBeagleFormatFile();
		ArrayList<String> referenceRsids = bfr.getRsidsAfterReadingBeagleFormatFile();
		// Rows of the bit matrix are SNPs and columns are haplotypes, so the column count is the
		// number of reference haplotypes.
		numReferenceHap_ = referenceData.numColumns();
		
		// read cohort file
		if (verbose_) System.err.printf("Reading cohort file\n");
		bfr = new BuhmFileReader(cohortFile_);
		bfr.readBeagleFormatFile(markerIdxMap, markers);
		BitMatrix cohortData = bfr.getDataAfterReadingBeagleFormatFile();
		ArrayList<String> cohortRsids = bfr.getRsidsAfterReadingBeagleFormatFile();
		// One Boolean per cohort column; computeZscores reads it by column index, so its order
		// must match the haplotype columns.
		ArrayList<Boolean> affection = bfr.getHaplotypeAffectionStatusAfterReadingBeagleFormatFile();
		numCaseHap_ = 0; numControlHap_ = 0;
		for (int i=0; i<affection.size(); i++) {
			if (affection.get(i)) numCaseHap_++; else numControlHap_++;
		}
		numTotalHap_ = numCaseHap_ + numControlHap_;
		
		// let n+ n- be the number of cases and controls
		// the effective number of haplotypes is 2/(1/n+ + 1/n-)
		numEffectiveHap_ = 2.0 * numCaseHap_ * numControlHap_ / (numCaseHap_ + numControlHap_);
		int numCohortSnps = cohortRsids.size();
		if (verbose_) System.err.printf("Control haplotypes: %d, Case haplotypes: %d, Effective number of haplotypes: %.0f\n",
				numControlHap_, numCaseHap_, numEffectiveHap_);
		

		
		/**
		 * Build cohort->reference mapping for easier p-value collecting later in this method
		 */
		// build reference file rsid -> index hash
		HashMap<String, Integer> referenceRsidIndexHash = new HashMap<String, Integer>();
		for (int i=0; i<referenceRsids.size(); i++) {
			referenceRsidIndexHash.put(referenceRsids.get(i), i);
		}

		// build cohort->reference file mapping
		if (verbose_) System.err.printf("Building cohort -> reference mapping\n");
		// Entry i holds the reference row of cohort SNP i; every cohort rsid must appear in the
		// reference or the run stops.
		ArrayList<Integer> cohort2refMap = new ArrayList<Integer>(numCohortSnps);
		for (String cohortrsid : cohortRsids) {
			if (referenceRsidIndexHash.containsKey(cohortrsid)) {
				cohort2refMap.add(referenceRsidIndexHash.get(cohortrsid));
			} else {
				System.err.printf("ERROR: rsid %s in cohort file is not in reference\n", cohortrsid);
				System.exit(-1);
			}
		}
		
		// the cohortSnps index and the referenceSnps index must be in the same order
		for (int i=0; i<numCohortSnps-1; i++) {
			// Adjacent pairs must be non-decreasing in reference order, since later loops walk
			// both lists forward together; a single descending pair aborts the run.
			if (cohort2refMap.get(i) > cohort2refMap.get(i+1)) {
				System.err.printf("ERROR: SNPs in cohorts are not in the same order as in reference : %s and %s\n",
						referenceRsids.get(cohort2refMap.get(i)),
						referenceRsids.get(cohort2refMap.get(i+1)));
				System.exit(-1);
			}
		}
		
		// read prior info file
		ArrayList<Double> priors = new ArrayList<Double>(referenceRsids.size());
		// Without a prior file every reference SNP gets prior 1.0; with one, the whole list is
		// replaced and must hold one value per reference row, in row order.
		for (int i=0; i<referenceRsids.size(); i++) priors.add(1.0);
		if (!priorFile_.equals("")) {
			bfr = new BuhmFileReader(priorFile_);
			priors = bfr.fileToDoubleArrayList();
			if (priors.size() != referenceRsids.size()) {
				System.err.printf("Length of prior file is %d , but the number of markers in reference file is %d\n",
						priors.size(), referenceRsids.size());
				System.exit(-1);
			}
			for (int i=0; i<referenceRsids.size(); i++) {
				// Negative priors abort; a prior of 0 is allowed and makes that SNP add nothing to
				// calculateGradient.
				if (priors.get(i) < 0) {
					System.err.printf("Priors must be >= 0.0. '%f' is detected.\n", priors.get(i));
					System.exit(-1);
				}
			}
		}

		
		/**
		 *  QC before doing anything :
		 *   - exclude monomorphic SNPs
		 *   - exclude SNPs of MAF < $mafThreshold_ from both cohort and reference panel files
		 */
		if (verbose_) System.err.printf("Performing QC\n");

		// - exclude monomorphic and low-maf SNPs
		ArrayList<Double> referenceMafs = computeMaf(referenceData);
		// The frequency counts the allele coded as 1, which may be above 0.5, so both tails are
		// tested; with threshold 0.01, frequencies of 0.01 or less and of 0.99 or more are both
		// excluded.
		QcStatus[] referenceSnpsQcStatuses = new QcStatus[referenceRsids.size()];
		for (int i=0; i<referenceRsids.size(); i++) referenceSnpsQcStatuses[i] = new QcStatus();
		
		for (int i=0; i<referenceRsids.size(); i++) {
			if (referenceMafs.get(i) <= mafThreshold_ || referenceMafs.get(i) >= 1-mafThreshold_) {
				referenceSnpsQcStatuses[i].excluded = true;
				referenceSnpsQcStatuses[i].byMaf = true;
			}
		}

		ArrayList<Double> cohortMafs = computeMaf(cohortData);
		QcStatus[] cohortSnpsQcStatuses = new QcStatus[numCohortSnps];
		for (int i=0; i<numCohortSnps; i++) cohortSnpsQcStatuses[i] = new QcStatus();

		for (int i=0; i<numCohortSnps; i++) {
			double maf_cohort    = cohortMafs.get(i);
			double maf_reference = referenceMafs.get(cohort2refMap.get(i));
			// A cohort SNP fails if it is rare or near-fixed in either dataset.
			if (maf_cohort    <= mafThreshold_ || maf_cohort    >= 1 - mafThreshold_ ||
				maf_reference <= mafThreshold_ || maf_reference >= 1 - mafThreshold_) {
				// Its reference row is excluded too, so a reference SNP is kept only when any
				// cohort copy of it also passes.
				cohortSnpsQcStatuses[i].excluded = true;
				cohortSnpsQcStatuses[i].byMaf = true;
				// exclude from reference as well
				referenceSnpsQcStatuses[cohort2refMap.get(i)].excluded = true;
				referenceSnpsQcStatuses[cohort2refMap.get(i)].byMaf = true;
			}
		}
        //  - write out excluded SNP list for reference file
		PrintWriter pw = BuhmFileWriter.openWriter(outputFile_ + ".excludedSNPs_from_reference");
		// Each exclusion list is written one rsid per line, in file order, and the count feeds the
		// verbose summary.
		int numExcludedCount = 0;
		for (int i=0; i<referenceRsids.size(); i++) {
			if (referenceSnpsQcStatuses[i].excluded) {
				pw.printf("%s\n", referenceRsids.get(i));
				numExcludedCount++;
			}
		}
		BuhmFileWriter.closeWriter(pw);
		if (verbose_) System.err.printf("Reference file (%s) : %d out of %d SNPs (%.0f%%) are removed by MAF QC\n",
				referenceFile_, numExcludedCount, referenceRsids.size(), 100.0*numExcludedCount/referenceRsids.size());
		

        //  - write out excluded SNP list for cohort file
		pw = BuhmFileWriter.openWriter(outputFile_ + ".excludedSNPs_from_cohort");
		numExcludedCount = 0;
		for (int i=0; i<numCohortSnps; i++) {
			if (cohortSnpsQcStatuses[i].excluded) {
				pw.printf("%s\n", cohortRsids.get(i));
				numExcludedCount++;
			}
		}
		BuhmFileWriter.closeWriter(pw);
		if (verbose_) System.err.printf("Cohort file (%s) : %d out of %d SNPs (%.0f%%) are removed by MAF QC\n",
				cohortFile_, numExcludedCount, numCohortSnps, 100.0*numExcludedCount/numCohortSnps);
		
		// exclude monomorphic and low-maf SNPs  -> kept SNPs
		// first we find the cohort SNPs selected for analysis
        ArrayList<Integer> cohortIndexList = new ArrayList<Integer>();
        // The kept cohort indices are gathered in original order, which preserves the sorted order
        // checked earlier.
        ArrayList<String> cohortRsidList = new ArrayList<String>();
        int numExcludedCohortSnps = 0;
        for (int i=0; i<numCohortSnps; i++) {
        	if (!cohortSnpsQcStatuses[i].excluded) {
        		cohortIndexList.add(i);
        		cohortRsidList.add(cohortRsids.get(i));
        	} else {
        		numExcludedCohortSnps++;
        	}
        }
        
        // The cohort matrix, rsid list and MAFs are rebuilt together so that index i refers to the
        // same kept SNP in all three.
        cohortData = bitMatrixSelection(cohortData, Ints.toArray(cohortIndexList));
        cohortRsids = cohortRsidList;
        cohortMafs = computeMaf(cohortData);
        
		numCohortSnps = cohortRsids.size();

		// build cohort->reference file mapping
		ArrayList<Integer> refIndexList = new ArrayList();
		// Rebuilt for the kept SNPs only; every lookup succeeds because all cohort rsids were
		// confirmed in the reference above.
		for (String rsid : cohortRsids) refIndexList.add(referenceRsidIndexHash.get(rsid));
		cohort2refMap = refIndexList;
		
        // -------------------- MASA itself
        // find SNP - Tag correlation needed for MASA (using gradient)
        ArrayList<ArrayList<CorrelatedSNP>> tagToSnps = new ArrayList<ArrayList<CorrelatedSNP>>(numCohortSnps);
        // One list per kept cohort SNP, filled below with the reference SNPs whose best tag is
        // that cohort SNP.
        for (int i=0; i<numCohortSnps; i++) tagToSnps.add(new ArrayList<CorrelatedSNP>(0));
 
        int index = 0; double currentMaf; double rval;
        // Both i and the mapped reference rows only increase, so index moves forward once over the
        // whole loop. It stops at the first cohort SNP whose row is at least i, or at the last
        // one; with mapped rows [3, 7, 12] and i = 8, index becomes 2.
        for (int i=0; i<referenceSnpsQcStatuses.length; i++) {
        	if (!referenceSnpsQcStatuses[i].excluded) {
        		while(index < numCohortSnps-1 && cohort2refMap.get(index) < i) index++;

        		// we're trying to find which of the SNPs in reference file would be causal SNP and at which index it would be
        		// for this m, and with selected window size (SNPs will naturally not be selected based on r thresholding...)
        		ArrayList<Integer> tagList = new ArrayList<Integer>(window_);
        		// The window covers cohort indices from index - halfWindow_ to index +
        		// halfWindow_, clipped to the list; with a half window of 50, index 10 and 200
        		// SNPs, it spans 0 to 60.
        		for (int j=Math.max(0, index-halfWindow_); j<Math.min(numCohortSnps, index+halfWindow_+1); j++) tagList.add(j);
        		
                // find the tag h with the maximum correlation with the m (current reference SNP)
                double max_r = Double.NEGATIVE_INFINITY;
                double corr_val = 0.0;
                int argmax = -1;
                // Keeps the tag with the largest |r| while storing the signed r, so the later NCP
                // keeps the direction of the correlation.
                for (int t : tagList) {
                    double corr = calculateR(referenceData, i, cohort2refMap.get(t));
                    if (Math.abs(corr) > max_r) {
                    	max_r = Math.abs(corr);
                    	corr_val = corr;
                        argmax = t;
                    }
                    // When the reference SNP is itself a cohort SNP, that tag is forced with r =
                    // 1; no later tag can displace it because |r| never exceeds 1 and the
                    // comparison is strict.
                    if (i == cohort2refMap.get(t)) {
                    	max_r = 1.0;
                    	corr_val = 1.0;
                        argmax = t;
                    }
                }
                
                // we know how P_+ and P_- relate to each other and how big NCP_m should be based on these probabilities and the correlation
                CorrelatedSNP corrSNP = new CorrelatedSNP();
                corrSNP.index = i;
                corrSNP.prior = priors.get(i);
                
                currentMaf = referenceMafs.get(i);
                // ht_h is the frequency p shifted by relativeRisk_ as RR*p/((RR-1)p+1), and ht_m
                // is p itself. The NCP is sqrt(Neff)*(ht_h - ht_m)/sqrt(2*pbar*(1-pbar)), where
                // pbar is their case/control-weighted mean. With p = 0.2, RR = 1.2 and 1000
                // haplotypes on each side this gives ht_h = 0.2308 and an NCP of about 1.67.
                double hazard = relativeRisk_ * currentMaf;
                double ht_h = hazard / ((relativeRisk_-1) * currentMaf + 1);
                double ht_m = currentMaf;
                rval = Math.sqrt(numEffectiveHap_) * (ht_h - ht_m) / Math.sqrt(2.0 * ((numCaseHap_ * ht_h + numControlHap_ * ht_m) / numTotalHap_) * (1-(numCaseHap_ * ht_h + numControlHap_ * ht_m) / numTotalHap_));
                
                // set the NCP to appropriate value based on correlation and ht_h, ht_m, N
                corrSNP.ncp = rval * corr_val;
                
                // The SNP joins the list of its best tag, with the NCP scaled by the signed r
                // computed above.
                tagToSnps.get(argmax).add(corrSNP);
                if (printerr_) System.err.printf("SNP %d's best tag is %d with ncp %f :: ", i, cohort2refMap.get(argmax), corrSNP.ncp);

                if (printerr_) System.err.printf("r is %.3f , p+ is %.2f, p- is %.2f\n", corr_val, ht_h, ht_m);
        	}
        }

        // each kept cohort SNP as its own perfectly correlated tag
        ArrayList<ArrayList<CorrelatedSNP>> selfTags = new ArrayList<ArrayList<CorrelatedSNP>>(numCohortSnps);
        for (int i=0; i<numCohortSnps; i++) {
        	ArrayList<CorrelatedSNP> selfTag = new ArrayList<CorrelatedSNP>(1);
        	CorrelatedSNP corrSNP = new CorrelatedSNP();
        	int refIndex = cohort2refMap.get(i);
        	corrSNP.index = refIndex;
        	corrSNP.prior = priors.get(refIndex);
        	currentMaf = referenceMafs.get(refIndex);
        	double ht_h = relativeRisk_ * currentMaf / ((relativeRisk_-1) * currentMaf + 1);
        	double ht_m = currentMaf;
        	double ht_mean = (numCaseHap_ * ht_h + numControlHap_ * ht_m) / numTotalHap_;
        	corrSNP.ncp = Math.sqrt(numEffectiveHap_) * (ht_h - ht_m) / Math.sqrt(2.0 * ht_mean * (1-ht_mean));
        	selfTag.add(corrSNP);
        	selfTags.add(selfTag);
        }
 		
		// --------------------- MVN in MASA
		ArrayList<CorrelatedSet> correlatedSets = new ArrayList<CorrelatedSet>(referenceRsids.size());
		// The correlated sets are built whether method_ is eskin or mvn, and hold one entry per
		// kept reference SNP, in reference order.
		index = 0;
		for (int i=0; i<referenceRsids.size(); i++) {
			CorrelatedSet corrSet = new CorrelatedSet();
			
			// Same single forward walk as above to centre the window on the nearest cohort SNP at
			// or after reference row i.
			if (referenceSnpsQcStatuses[i].excluded) continue;
			
			while(index < numCohortSnps-1 && cohort2refMap.get(index) < i) index++;
			
	        // pick a tagging SNP (a SNP on cohort) for each SNP (on reference panel) that:
	        //  1. has the maximum absolute correlation with the causal SNP
	        //  2. can be up to $maxNumProxies_ 
	        //  3. should have absolute correlation value > $proxyRthreshold_ (at least one Tag)
	        // window defines which SNPs are considered as tags for current SNP i 
			ArrayList<Integer> tagList = new ArrayList<Integer>(window_);
			// The window is taken as in the eskin loop, but here every tag above the r threshold
			// is kept rather than only the best one.
			for (int j=Math.max(0, index-halfWindow_); j<Math.min(numCohortSnps, index+halfWindow_+1); j++) tagList.add(j);


			ArrayList<CorrelatedSNP> tagSNPs = new ArrayList<CorrelatedSNP>(window_);
            double max_r = Double.NEGATIVE_INFINITY;
            double corr_val = 0.0;
            int argmax = -1;
            // Each tag's r is computed on reference haplotypes between reference row i and the
            // tag's reference row; c.index stores the cohort index.
            for (int t : tagList) {
                double corr = calculateR(referenceData, i, cohort2refMap.get(t));
                if (Math.abs(corr) > max_r) { // keep track of max
                    max_r = Math.abs(corr);
                    corr_val = corr;
                    argmax = t;
                }

                // save if r is bigger than proxyRthreshold_ (threshold)
                if (Math.abs(corr) > proxyRthreshold_) {
                	CorrelatedSNP c = new CorrelatedSNP();
                	c.index = t;
                	c.r = corr;
                    tagSNPs.add(c);
                }
            }

            // if no tagSNPs, add the one with the largest correlation
            if (tagSNPs.size() == 0) {
            	CorrelatedSNP c = new CorrelatedSNP();
            	c.index = argmax;
            	c.r = corr_val;
            	tagSNPs.add(c);
            }
            
            // take only $maxNumProxies_ proxy SNPs if too many tags
            if (tagSNPs.size() > maxNumProxies_) {
            	// Sorts by descending |r|; the sort is stable, so tags with equal |r| stay in
            	// window order. With 30 qualifying tags and a cap of 20, the 20 strongest are
            	// kept.
            	Collections.sort(tagSNPs, new java.util.Comparator<CorrelatedSNP>() {
					public int compare(CorrelatedSNP o1, CorrelatedSNP o2) {
						return Double.compare(Math.abs(o2.r), Math.abs(o1.r));
					}
            	});
            	// subList is only a view of the sorted list, so it is copied into a new list.
            	tagSNPs = new ArrayList(tagSNPs.subList(0, maxNumProxies_));
            }
            
            // for each proxy, scale the NCP by its correlation
    		currentMaf = referenceMafs.get(i);
            double hazard = relativeRisk_ * currentMaf;
            double ht_h = hazard / ((relativeRisk_-1) * currentMaf + 1);
            double ht_m = currentMaf;
            // Same NCP formula as in the eskin loop; each proxy then receives it multiplied by
            // that proxy's own r.
            double ncp_MVN = Math.sqrt(numEffectiveHap_) * (ht_h - ht_m) / Math.sqrt(2.0 * ((numCaseHap_ * ht_h + numControlHap_ * ht_m) / numTotalHap_) * (1-(numCaseHap_ * ht_h + numControlHap_ * ht_m) / numTotalHap_));

            // The three collections stay index-aligned. The cohort indices pick z-scores, the
            // reference rows give the correlation matrix, and the NCPs are scaled per proxy.
            ArrayList<Integer> proxiesIndex = new ArrayList(tagSNPs.size());
            ArrayList<Integer> corrSNPproxiesIndex = new ArrayList(tagSNPs.size());
            DoubleMatrix1D ncpValues = DoubleFactory1D.dense.make(tagSNPs.size());
            for (int k=0; k<tagSNPs.size(); k++) {
            	proxiesIndex.add(tagSNPs.get(k).index);
            	corrSNPproxiesIndex.add(cohort2refMap.get(tagSNPs.get(k).index));
            	ncpValues.set(k, ncp_MVN * tagSNPs.get(k).r);
            }
            
            corrSet.index = i;
            corrSet.tagIndex = proxiesIndex;
            corrSet.ncps = ncpValues;
            // A k by k correlation matrix for the k proxies, computed on reference haplotypes and
            // shrunk toward the identity.
            corrSet.rMat = calculateRmat(referenceData, Ints.toArray(corrSNPproxiesIndex));
            corrSet.prior = priors.get(i);
            
            correlatedSets.add(corrSet);
		}
		
		// we have R, we have temp P-values
		ArrayList<Double> zscores = computeZscores(cohortData, cohortMafs, affection);
		// Two-sided p-values from the same z-scores, also used for the Bonferroni column in the
		// output.
		ArrayList<Double> standardPvalues = computeStandardPvalues(zscores);
		
		// One score per kept cohort SNP; tagToSnps is indexed by the same cohort index as zscores.
		ArrayList<Double> gradientScores = calculateGradients(zscores, tagToSnps);
		// One log-scale score per correlated set, in the same order as correlatedSets.
		ArrayList<Double> mvnScores = calculateMVNGradients(zscores, correlatedSets);
				
		ArrayList<Double> masaScores = new ArrayList(numCohortSnps);
		
		if (method_.equals("eskin")) {
			if (numPermute_ <= 0) {			
				for (double z : gradientScores) {
					// Analytic path: each observed score is turned into an alpha summed over all
					// tags, and that sum is reported as the p-value once capped at 1.
					masaScores.add(calculateTotalAlpha(z, tagToSnps));
				}
			} else {
				ArrayList<Double> permutedMaxGradient = new ArrayList(numPermute_);
				// Shuffling a copy leaves affection as read. Each shuffle keeps the number of case
				// labels, so the global case and control counts used inside computeZscores stay
				// valid.
				ArrayList<Boolean> tmpAffection = new ArrayList<Boolean>(affection);
				for (int i=0; i<numPermute_; i++) {
					permuteBooleans(tmpAffection);
					ArrayList<Double> perm_z = computeZscores(cohortData, cohortMafs, tmpAffection);
					permutedMaxGradient.add(getMaxGradient(perm_z, tagToSnps));
				}
				
				// Sorted ascending because computePvalueGivenDistribution runs a binary search
				// over the list.
				Collections.sort(permutedMaxGradient);
				for (double s : gradientScores) {
					masaScores.add(computePvalueGivenDistribution(s, permutedMaxGradient));
				}
			}
		} else if (method_.equals("mvn")) {
			if (numPermute_ <= 0) {
				// Not reached: without a positive --permute, handleArguments exits earlier.
				assert(false): "Can't be here : mvn should use permutation";
			} else {
				ArrayList<Double> permutedMaxGradient = new ArrayList(numPermute_);
				ArrayList<Boolean> tmpAffection = new ArrayList<Boolean>(affection);
				for (int i=0; i<numPermute_; i++) {
					permuteBooleans(tmpAffection);
					ArrayList<Double> perm_z = computeZscores(cohortData, cohortMafs, tmpAffection);
					// Each permutation adds the largest MVN score over all sets, so the p-values
					// below are corrected across every tested SNP.
					permutedMaxGradient.add(getMaxMVNGradient(perm_z, correlatedSets));
				}
				
				Collections.sort(permutedMaxGradient);
				for (double s : mvnScores) {
					masaScores.add(computePvalueGivenDistribution(s, permutedMaxGradient));
				}
			}
		}
		
		
		// output P-values
		pw = BuhmFileWriter.openWriter(outputFile_ + ".pvalues");
		
		if (method_.equals("eskin")) {
			// The standard corrected column is a Bonferroni bound over kept cohort SNPs capped at
			// 1; for example p = 1e-4 with 200 SNPs gives 0.02.
			pw.printf("# RSID\tPOS\tZSCORE\tSTANDARD_UNCORRECTED_PVALUE\tSTANDARD_CORRECTED_PVALUE\tMASA_CORRECTED_PVALUE\n");
			for (int i=0; i<numCohortSnps; i++) {
				String rsid = cohortRsids.get(i);
				Marker marker = markers.get(markerIdxMap.get(rsid));
				// The space flag in "% .3f" pads positive z-scores so they line up with negative
				// ones.
				pw.printf("%s\t%d\t% .3f\t%9.5G\t%9.5G\t%9.5G\n",
						rsid, marker.pos, zscores.get(i),
						standardPvalues.get(i),
						Math.min(standardPvalues.get(i) * numCohortSnps, 1.0),
						Math.min(masaScores.get(i), 1.0));
			}
		} else if (method_.equals("mvn")) {
			pw.printf("# RSID\tPOS\tMASA_CORRECTED_PVALUE\n");
			// The mvn output has one line per kept reference SNP, not per cohort SNP, with the
			// rsid taken from the reference list.
			for (int i=0; i<correlatedSets.size(); i++) {
				String rsid = referenceRsids.get(correlatedSets.get(i).index);
				Marker marker = markers.get(markerIdxMap.get(rsid));
				pw.printf("%s\t%d\t%9.5G\n",
						rsid, marker.pos,
						Math.min(masaScores.get(i), 1.0));	
			}
		}
		
		BuhmFileWriter.closeWriter(pw);
	}

	// in-place Fisher-Yates shuffle
	protected static void permuteBooleans(ArrayList<Boolean> a) {
		// Fisher-Yates shuffle: each position i from the end swaps with a random position from 0
		// to i; lists of size 0 or 1 are left unchanged.
		for (int i=a.size()-1; i>=1; i--) {
			int j = random_.nextInt(i+1);
			Boolean tmp = a.get(i);
			a.set(i, a.get(j));
			a.set(j, tmp);
		}
	}
	
	
	/**
	 * Requires a non-empty list in ascending order and returns the fraction of values at or above
	 * the score. With [1, 2, 3, 4] and score 2.5 it returns 2/4 = 0.5; a score at or below the
	 * minimum gives 1.0, and one above the maximum gives 0.0.
	 */
	protected static double computePvalueGivenDistribution(double score, ArrayList<Double> distribution) {
		if (score <= distribution.get(0)) return 1.0;
		if (score > distribution.get(distribution.size()-1)) return 0.0;
		
		int i = 0;
		int j = distribution.size()-1;
		// Keeps the invariant distribution[i] < score <= distribution[j], narrowing until i and j
		// are neighbours.
		while(j-i > 1) {
			int k = (int) Math.floor((j+i)/2.0);
			if (score <= distribution.get(k)) {
				j = k;
			} else {
				i = k;
			}
		}
		
		// Steps back over any values equal to or above the score. The first check ensures
		// distribution[0] < score, so the loop stops at an index of 0 or more, and size - 1 - i
		// values are at or above the score.
		i=j;
		while(distribution.get(i) >= score) i--;
		
		return ((double) distribution.size() - 1 - i) / distribution.size();
		
	}
	
	
	/********************************************************
	 * CALCULATIONS
	 ********************************************************/	
	/** 
	 *  Calculate the alpha and the normalizing constant
	 */
	
	protected static double calculateAlpha(double gradient, ArrayList<CorrelatedSNP> h_ms) {
		// Solves calculateGradient(z) = gradient for z, then returns the two-sided normal tail of
		// that z. Unit steps from 0 set up the bracket, and bisection refines it, treating the
		// function as increasing over the bracket.
		if (printerr_) {
			System.err.printf("Calculating alpha : given gradient %.3f, ", gradient);
            for (CorrelatedSNP m : h_ms) System.err.printf("<%d> ", m.index);
		}
		
		// in case no tagging SNP
		if (h_ms.size() == 0) return 0.0;
		
		// Bisection stops when the gradient is within 1% of the target or the bracket is narrower
		// than 0.1% of |low|.
		double delta = 0.01;
		double current_z = 0.0;
		double current_gradient = calculateGradient(current_z, h_ms);
		double high = 0.0; double low = 0.0;
		
		if (current_gradient < gradient) {
			while(current_gradient < gradient) {
				current_z += 1.0;
				current_gradient = calculateGradient(current_z, h_ms);
			}
			high = current_z;
			low = current_z-1.0;
		} else {
			while(current_gradient > gradient) {
				current_z += -1.0;
				current_gradient = calculateGradient(current_z, h_ms);
			}
			high = current_z+1.0;
			low = current_z;
		}
		
		while(Math.abs(current_gradient - gradient) > gradient*delta && Math.abs(high - low) > 0.001 * Math.abs(low)) {
			current_z = (high + low) / 2.0;
			current_gradient = calculateGradient(current_z, h_ms);
			if (current_gradient < gradient) {low = current_z;} else {high = current_z;}
		}
		
		// A negative solution z gives 2 * Phi(0) = 1; z = 2 gives about 0.0455.
		double alpha = 2.0 * Probability.normal(Math.min(-current_z, 0.0));
		if (printerr_) System.err.printf("turns out to be %g\n", alpha);
		
		return alpha;
	}
	
	/**
	 * Adds the alpha of every tag, including tags with no assigned SNP, which add 0; the sum can
	 * exceed 1, so the output caps it.
	 */
	protected static double calculateTotalAlpha(double gradient, ArrayList<ArrayList<CorrelatedSNP>> tagToSnps) {
		if (printerr_) System.err.printf("*** CalculateTotalAlpha: Trying gradient %.3f\n", gradient);
		
		double total_alpha = 0.0;
		for (ArrayList<CorrelatedSNP> snpsPerTag : tagToSnps) {
			total_alpha += calculateAlpha(gradient, snpsPerTag);
		}
		
		if (printerr_) System.err.printf("===== total alpha is %.3f, given gradient %.3f\n\n", total_alpha, gradient);

		return total_alpha;
	}
	
	/**
	 * Ratio of a prior-weighted mixture of unit normals centred at +ncp and -ncp to twice the null
	 * density at z; it is symmetric in z. One SNP with prior 1 and ncp 0 gives exactly 1 for every
	 * z.
	 */
	protected static double calculateGradient(double z, ArrayList<CorrelatedSNP> h_ms) {
		if (printerr_) System.err.printf("[%.3f] ", z);

		double sum = 0.0;
		for (CorrelatedSNP m : h_ms) {
			sum += m.prior * (Math.exp(-0.5 * (z - m.ncp) * (z - m.ncp)) + Math.exp(-0.5 * (-z - m.ncp) * (-z - m.ncp)));			
		}

		return sum / (2.0 * Math.exp(-0.5 * z*z));
	}
	
	/**
	 * zScores and tagToSnps must have the same length and be aligned by cohort index.
	 */
	protected static ArrayList<Double> calculateGradients(ArrayList<Double> zScores, ArrayList<ArrayList<CorrelatedSNP>> tagToSnps) {
		ArrayList<Double> gradients = new ArrayList(zScores.size());
		for (int i=0; i<zScores.size(); i++) {
			gradients.add(calculateGradient(zScores.get(i), tagToSnps.get(i)));
		}
		return gradients;
	}

	
	/**
	 * Maximum over all tags for one permutation; an empty score list makes Collections.max throw
	 * NoSuchElementException.
	 */
	protected static double getMaxGradient(ArrayList<Double> zScores, ArrayList<ArrayList<CorrelatedSNP>> tagToSnps) {
		ArrayList<Double> gradients = calculateGradients(zScores, tagToSnps);
		return Collections.max(gradients);
	}
	
	/**
	 * With R = L L^T, solving L y = v gives y^T y = v^T R^-1 v, so each value is a log
	 * multivariate normal density without its shared constant. The result is the log of the mean
	 * of the densities at +ncps and -ncps, minus the null density. For one proxy it equals
	 * log(exp(-n^2/2) * cosh(z*n)), the log of calculateGradient with prior 1.
	 */
	protected static double calculateMVNGradient(ArrayList<Double> zScores, CorrelatedSet s) {
		Algebra a = new Algebra();
		Blas blas = SeqBlas.seqBlas;
		int k = s.tagIndex.size();
		DoubleMatrix2D choleskyL = new CholeskyDecomposition(s.rMat).getL();
		
		// first calculate z
		DoubleMatrix2D zVec = DoubleFactory2D.dense.make(k, 1);
		for (int i=0; i<k; i++) {
			zVec.set(i, 0, zScores.get(s.tagIndex.get(i)));
		}
		zVec = a.solve(choleskyL, zVec);
		double lqZ = -0.5 * blas.ddot(zVec.viewColumn(0), zVec.viewColumn(0));
		
		// next calculate q_-1
		double logHalf = -Math.log(2.0);
		// Recentres the proxy z-scores on the NCP vector; the same L is reused because the
		// covariance does not change.
		for (int i=0; i<k; i++) zVec.set(i, 0, zScores.get(s.tagIndex.get(i)) - s.ncps.get(i));
		zVec = a.solve(choleskyL, zVec);
		double lqZ_1 = -0.5 * blas.ddot(zVec.viewColumn(0), zVec.viewColumn(0));
		
		// now calculate q_+1
		for (int i=0; i<k; i++) zVec.set(i, 0, zScores.get(s.tagIndex.get(i)) + s.ncps.get(i));
		zVec = a.solve(choleskyL, zVec);
		// This is the mean shifted the other way; the symmetric pair makes the score unchanged
		// when every z-score flips sign.
		double lqZp1 = -0.5 * blas.ddot(zVec.viewColumn(0), zVec.viewColumn(0));

		// gradient
		return logOfSumGivenTwoLogs(lqZ_1, lqZp1) - lqZ + logHalf;
	}

	/**
	 * Evaluates each set independently against the same z-score list, which is indexed by cohort
	 * SNP.
	 */
	protected static ArrayList<Double> calculateMVNGradients(ArrayList<Double> zScores, ArrayList<CorrelatedSet> s) {
		ArrayList<Double> gradients = new ArrayList(s.size());
		for (int i=0; i<s.size(); i++) {
			gradients.add(calculateMVNGradient(zScores, s.get(i)));
		}
		return gradients;
	}
	
	/**
	 * Maximum MVN score over all sets for one permutation, used to build the null distribution of
	 * maxima.
	 */
	protected static double getMaxMVNGradient(ArrayList<Double> zScores, ArrayList<CorrelatedSet> s) {
		ArrayList<Double> gradients = calculateMVNGradients(zScores, s);
		return Collections.max(gradients);
	}

	/**
	 * Computes log(e^a + e^b) by factoring out the larger term so exp never overflows; a = 1000
	 * and b = 999 give 1000.313.
	 */
	protected static double logOfSumGivenTwoLogs(double loga, double logb) {
		if (loga >= logb) {
			return loga + Math.log(1.0 + Math.exp(logb - loga)); 
		} else {
			return logb + Math.log(1.0 + Math.exp(loga - logb));
		}
	}

	
	/**
	 * Builds a 2 by N 0/1 matrix of the two rows and transposes it so the rows become variables,
	 * then takes entry (0, 1) of the correlation matrix: Pearson r across haplotypes.
	 */
	protected static double calculateR(BitMatrix data, int rowIndex1, int rowIndex2) {
		DoubleMatrix2D matBetweenRows = bitMatrixToDoubleMatrix2D(data, new int[]{rowIndex1, rowIndex2});
		return Statistic.correlation(Statistic.covariance(matBetweenRows.viewDice())).get(0, 1);
	}
	
	/**
	 * Shrinking toward the identity keeps the matrix positive definite with eigenvalues of at
	 * least 0.01, so the Cholesky step still works when two proxies are perfectly correlated.
	 */
	protected static DoubleMatrix2D calculateRmat(BitMatrix data, int[] rowIndexes) {
		Blas blas = SeqBlas.seqBlas;
		DoubleMatrix2D matBetweenRows = bitMatrixToDoubleMatrix2D(data, rowIndexes);
		DoubleMatrix2D cor = Statistic.correlation(Statistic.covariance(matBetweenRows.viewDice()));
		DoubleMatrix2D diag = DoubleFactory2D.dense.identity(cor.rows());
		
		// shrink the correlation matrix towards the identity
		blas.dscal(correlationReduceFactor_, diag);
		// After scaling, the identity is added, leaving 1 on the diagonal and 0.99 r elsewhere.
		blas.dscal(1.0 - correlationReduceFactor_, cor);
		
		blas.daxpy(1.0, diag, cor);
		return cor;
	}
	
	
	/**
	 * For each row, counts case haplotypes carrying the 1-allele; the control count is recovered
	 * as maf * total - case count. This requires the MAF to come from the same columns as
	 * affection.
	 */
	protected static ArrayList<Double> computeZscores(BitMatrix data, ArrayList<Double> maf, ArrayList<Boolean> affection) {
		ArrayList<Double> zScores = new ArrayList<Double>(data.numRows());
		for (int r=0; r<data.numRows(); r++) {
			double mafOfRow = maf.get(r);
			int numCaseMaf = 0;
			for (int c=0; c<data.numColumns(); c++) {
				if (affection.get(c)) {
					if (data.getBool(r, c)) {
						numCaseMaf++;
					}
				}
			}

			// compute z-score 
			double p_h_plus = (double) numCaseMaf / numCaseHap_;
			double p_h_minus = (mafOfRow * numTotalHap_ - numCaseMaf) / numControlHap_;
			double zScore = Math.sqrt(numEffectiveHap_) * (p_h_plus - p_h_minus) / Math.sqrt(2.0 * mafOfRow * (1.0-mafOfRow));
			zScores.add(zScore);
		}
		return zScores;
	}
	
	/**
	 * Two-sided normal p-value from the Colt standard normal CDF; z = 1.96 gives about 0.05.
	 */
	protected static ArrayList<Double> computeStandardPvalues(ArrayList<Double> zScores) {
		ArrayList<Double> pValues = new ArrayList(zScores.size());
		for (double z : zScores) pValues.add(2.0 * Probability.normal(-Math.abs(z)));
		return pValues;
	}
	
	/**
	 * One frequency per row, so the result is indexed like the SNP rows of the matrix.
	 */
	protected static ArrayList<Double> computeMaf(BitMatrix data) {
		ArrayList<Double> maf = new ArrayList<Double>();
		for (int r=0; r<data.numRows(); r++) maf.add(computeMafOfRow(data, r));
		return maf;
	}
	
	/**
	 * Fraction of haplotype columns set to 1 in the row; it is not folded, so it can exceed 0.5.
	 */
	protected static double computeMafOfRow(BitMatrix data, int rowNum) {
		// assume the first allele is minor allele
		int alleleCount = 0;
		for (int c=0; c<data.numColumns(); c++) {
			if (data.getBool(rowNum, c)) alleleCount++;
		}
		return (double) alleleCount / data.numColumns();
	}
	
	/**
	 * Copies the listed rows, in the given order, into a new matrix with the same columns; a
	 * repeated row number is copied twice.
	 */
	protected static BitMatrix bitMatrixSelection(BitMatrix d, int[] rowNumbers) {
		BitMatrix selected = new BitMatrix(rowNumbers.length, d.numColumns());
		for (int r=0; r<rowNumbers.length; r++) {
			for (int c=0; c<d.numColumns(); c++) {
				selected.setBool(r, c, d.getBool(rowNumbers[r], c));
			}
		}
		return selected;
	}
	
	/**
	 * Dense copy of the selected rows, in the given order, with each bit as 1.0 or 0.0, ready for
	 * the Colt statistics calls.
	 */
	protected static DoubleMatrix2D bitMatrixToDoubleMatrix2D(BitMatrix d, int[] selectedRows) {
		DoubleMatrix2D m = DoubleFactory2D.dense.make(selectedRows.length, d.numColumns());
		for (int row=0; row<selectedRows.length; row++) {
			for (int col=0; col<m.columns(); col++) {
				if (d.getBool(selectedRows[row], col)) {
					m.set(row, col, 1.0);
				} else {
					m.set(row, col, 0.0);	
				}
			}
		}
		return m;
	}
}
