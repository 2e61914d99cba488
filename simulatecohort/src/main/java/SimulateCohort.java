/*
 * Simulates case-control cohorts by resampling haplotypes from a phased reference panel, and
 * writes one Beagle-format file per simulated set. handleArguments fills the static fields and
 * seeds the shared generator, so it must run before doIt, which reads them all. doIt loads
 * markers, reference haplotypes and tag rsids, and maps each tag to a reference row. For each set
 * it then picks a causal reference row and shifts case draws toward that row's less common allele
 * by the relative risk. It copies the tag rows of each drawn reference haplotype into a cohort bit
 * matrix and prints it. computeMaf and computeMafOfRow give the per-row frequencies that steer the
 * causal choice.
 */
import buhmlib.BitMatrix;
import buhmlib.BuhmFileReader;
import buhmlib.BuhmFileWriter;
import buhmlib.Marker;

import cern.colt.matrix.DoubleFactory2D;
import cern.colt.matrix.DoubleMatrix2D;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.CommandLineParser;
import org.apache.commons.cli.HelpFormatter;
import org.apache.commons.cli.OptionBuilder;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.cli.PosixParser;

public class SimulateCohort {
	
	private static String referenceFile_ ;
	private static String markerFile_;
	private static String tagFile_;
	private static int numReferenceHap_; // #  of haplotype in reference population haplotype panel
	private static int numCaseHap_; // = 2*(# of cases) of interest for simulation
	private static int numControlHap_; // = 2*(# of controls) of interest for simulation
	private static int numTotalHap_; // = numCaseHap_ + numControlHap_
	/**
	 * Set in handleArguments as 2*case*control/(case+control) haplotypes; 1000 case and 1000
	 * control haplotypes give 1000.
	 */
	private static double numEffectiveHap_;
	private static int numSimSet_;
	private static String outputFile_ = "cohort";
	private static double relativeRisk_ = 1.2;
	private static boolean verbose_ = false;
	private static boolean printerr_ = false;
	private static int seed_ = 0;
	private static double mafThreshold_ = 0.1;
	/**
	 * One generator, seeded once from seed_, is drawn from in a fixed order for each set: causal
	 * row, then cases, then controls. Equal arguments and seed therefore reproduce the same files.
	 */
	private static Random random_;
	
	public static void main(String[] args) {
		
		handleArguments(args);
		doIt();
	}
	
	private static void handleArguments(String[] args) {

		CommandLineParser parser = new PosixParser();
		Options options = new Options();
		
		// reference
		OptionBuilder.withLongOpt("reference");
		OptionBuilder.withDescription("Phased reference data haplotype file in Beagle format");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create());

		// marker
		OptionBuilder.withLongOpt("marker");
		OptionBuilder.withDescription("Marker file in Beagle marker file format");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		OptionBuilder.isRequired();
		options.addOption(OptionBuilder.create());
		
		// tag
		OptionBuilder.withLongOpt("tag");
		OptionBuilder.withDescription("Tag file including rsids of tag SNPs");
		OptionBuilder.hasArg();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("FILE");
		options.addOption(OptionBuilder.create());
		
		// cohort_param
		OptionBuilder.withLongOpt("cohort_param");
		OptionBuilder.withDescription("Case size, control size, and number of cohorts");
		// hasArgs lets cohort_param take several values; the code reads the first three, in order:
		// cases, controls, sets.
		OptionBuilder.hasArgs();
		OptionBuilder.isRequired();
		OptionBuilder.withArgName("#CASE #CONTROL #COHORT");
		options.addOption(OptionBuilder.create());
		
		// out
		OptionBuilder.withLongOpt("out");
		OptionBuilder.withDescription("output file (default='cohort')");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FILE");
		options.addOption(OptionBuilder.create());

		// relative risk
		OptionBuilder.withLongOpt("relative_risk");
		OptionBuilder.withDescription("Relative risk of causal SNP to simulate (default=1.2)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FLOAT");
		options.addOption(OptionBuilder.create());

		// maf_threshold
		OptionBuilder.withLongOpt("maf_threshold");
		OptionBuilder.withDescription("Minimum MAF of a causal SNP that will be randomly selected (default=0.1)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("FLOAT");
		options.addOption(OptionBuilder.create());
		
		// seed
		OptionBuilder.withLongOpt("seed");
		OptionBuilder.withDescription("Random number generator seed (default=0)");
		OptionBuilder.hasArg();
		OptionBuilder.withArgName("INT");
		options.addOption(OptionBuilder.create());
		
		// A missing required option or an unrecognised one makes parse throw ParseException, which
		// is handled below by printing the message and help and exiting.
		try {
	    	// parse the command line arguments		       
			CommandLine line = parser.parse(options, args);
			
			// Required arguments
			referenceFile_ = line.getOptionValue("reference");
			markerFile_ = line.getOptionValue("marker");
			
			String[] arr = line.getOptionValues("cohort_param");
			// Counts are given per individual and doubled into haplotypes: "--cohort_param 500 300
			// 10" gives 1000 case haplotypes, 600 control haplotypes and 10 sets.
			numCaseHap_ = Integer.valueOf(arr[0])*2;
			numControlHap_ = Integer.valueOf(arr[1])*2;
			numTotalHap_ = numCaseHap_ + numControlHap_;
			numEffectiveHap_ = 2d*numCaseHap_*numControlHap_/(numCaseHap_ + numControlHap_);
			numSimSet_ = Integer.valueOf(arr[2]);
			
			tagFile_ = line.getOptionValue("tag");
			
			if(line.hasOption("out")) {
				outputFile_ = line.getOptionValue("out");
			}
			
			if(line.hasOption("relative_risk")) {
				relativeRisk_ = Double.valueOf(line.getOptionValue("relative_risk"));
			}
			
			if(line.hasOption("maf_threshold")) {
				mafThreshold_ = Double.valueOf(line.getOptionValue("maf_threshold"));
			}
			
			if(line.hasOption("seed")) {
				seed_ = Integer.valueOf(line.getOptionValue("seed"));
			}
			
			// Created only after every option is read, so a given seed replaces the default 0.
			random_ = new Random(seed_);
			
		} catch(ParseException exp) {
			System.err.println( exp.getMessage() );
			printHelp(options);
			System.exit(-1);
		}
	}
	    
	private static void printHelp(Options options) {
		HelpFormatter f = new HelpFormatter();
		// Long options are shown with a single dash prefix, as in -reference FILE.
		f.setLongOptPrefix("-");
		f.setWidth(100);
		f.setOptionComparator(null);
		System.out.println("----------------------------------------------------");
		f.printHelp("java -jar SimulateCohort.jar [options]", options);
		System.out.println("----------------------------------------------------");
		System.out.println(" For detailed description of usage, please visit");
		System.out.println("  http://simcohort.example");
		System.out.println("----------------------------------------------------");
		System.out.println();

		// printHelp always ends the process with status -1, so no caller continues after it.
		System.exit(-1);
	}
	
	private static void doIt()
	{
		// ====================================================
		// Load marker file and create rsid and index maps
		// ====================================================
		if(verbose_) System.err.printf("Reading marker file\n");
		ArrayList<Marker> refMarker = new BuhmFileReader(markerFile_).readBeagleFormatMarkerFile();
		if(verbose_) System.err.printf("Building RSID hash\n");
		HashMap<String, Integer> refMarkerRsidIndexMap = new HashMap<String, Integer>();
		// Maps each rsid to its index in the marker file list; a repeated rsid keeps its last
		// index.
		for(int i=0; i<refMarker.size(); i++) refMarkerRsidIndexMap.put(refMarker.get(i).rsid, i);
		
		// ====================================================
		// Parse reference haplotype file
		// ====================================================
		if(verbose_) System.err.printf("Reading reference file\n");
		BuhmFileReader reader = new BuhmFileReader(referenceFile_);
		reader.readBeagleFormatFile(refMarkerRsidIndexMap, refMarker);		
		BitMatrix refMatrix = reader.getDataAfterReadingBeagleFormatFile();
		ArrayList<String> refMatrixRsids = reader.getRsidsAfterReadingBeagleFormatFile();
		// Rows of refMatrix are markers and columns are reference haplotypes, so the column count
		// is the panel size.
		numReferenceHap_ = refMatrix.numColumns();

		// ====================================================
		// Load tag
		// ====================================================
		String rsid;
		ArrayList<String> tagRsids = new BuhmFileReader(tagFile_).fileToStringArrayList(); // rsids of tag SNPs
		
		// ====================================================
		// reference rsid to reference index map
		// ====================================================
		int numTags = tagRsids.size();
		// Maps each rsid to its row in refMatrix; that row index is what getBool takes, whereas
		// refMarkerRsidIndexMap indexes the marker file list.
		HashMap<String, Integer> refRsidIndexMap = new HashMap<String, Integer>();
		for(int i=0; i<refMatrixRsids.size(); i++) {
			refRsidIndexMap.put(refMatrixRsids.get(i), i);
		}

		if(verbose_) System.err.printf("Building cohort -> reference mapping\n");
		ArrayList<Integer> tag2refMap = new ArrayList<Integer>(numTags);
		
		// Any tag rsid absent from the reference rows ends the run with an error, so tag2refMap
		// ends with one entry per tag, in tag file order.
		for(String str: tagRsids) {			
			if(refRsidIndexMap.containsKey(str)) {
				tag2refMap.add(refRsidIndexMap.get(str));
			}
			else {
				System.err.printf("ERROR: rsid %s in tag file is not in reference\n", str);
				System.exit(-1);
			}
		}
		// Reference rows of consecutive tags must not decrease, so tags must follow the reference
		// order; equal rows, as from a repeated tag, pass.
		for(int i=0; i<numTags-1; i++) {
			if(tag2refMap.get(i) > tag2refMap.get(i+1)) {
				System.err.printf("ERROR: tag SNPs are not in the same order as in reference : %s and %s\n", refMatrixRsids.get(tag2refMap.get(i)), refMatrixRsids.get(tag2refMap.get(i+1)));
				System.exit(-1);
			}
		}
				
		
		// ====================================================
		// Compute MAF
		// ====================================================
		ArrayList<Double> refMaf = computeMaf(refMatrix);
		
		// ====================================================
		// Simulate cohorts
		// ====================================================
		BitMatrix cohort = new BitMatrix(numTags, numTotalHap_);
		// Holds true for the first numCaseHap_ columns and false for the control columns after
		// them, the same layout the sampling loops and output labels use.
		ArrayList<Boolean> caseControlLabel = new ArrayList<Boolean>(numTotalHap_);
		for(int i=0; i<numCaseHap_; i++) caseControlLabel.add(true);
		for(int i=0; i<numControlHap_; i++) caseControlLabel.add(false);
		

		for(int i=0; i<numSimSet_; i++) {
	
			// ====================================================
			// Randomly select a causal SNP
			// ====================================================
			int n = random_.nextInt(refMatrixRsids.size());
			
			// A uniformly drawn reference row is redrawn until its frequency lies within
			// [mafThreshold_, 1 - mafThreshold_]. With the default 0.1, rows at 0.05 or 0.97 are
			// rejected. At least one row must fall in that range for the loop to end.
			while(refMaf.get(n)<mafThreshold_ || refMaf.get(n)> 1 - mafThreshold_) {
				n = random_.nextInt(refMatrixRsids.size()); // [0..n-1]
			}
			
			double chosenMaf = refMaf.get(n);
			double pCase, pControl;
			// The frequency here is that of the set allele, which may be the major one. For f <=
			// 0.5 the set allele is enriched: RR 1.2 and f 0.2 give pCase = 0.24/1.04 ≈ 0.2308.
			// Otherwise the formula is applied to the unset allele and complemented: f 0.8 gives
			// pCase ≈ 1 - 0.2308 = 0.7692. Controls keep f either way.
			if(chosenMaf<=0.5) {
				pCase = relativeRisk_*chosenMaf/(1d + (relativeRisk_ - 1d)*chosenMaf);
				pControl = chosenMaf;
			}
			else {
				pCase = 1d - relativeRisk_*(1d - chosenMaf)/(1d + (relativeRisk_-1d)*(1d - chosenMaf));
				pControl = chosenMaf;
			}
			// ====================================================
			// Generate cohort
			// ====================================================

			int sourceIdx;
			ArrayList<Integer> refAlleleIdx = new ArrayList<Integer> (numReferenceHap_);
			ArrayList<Integer> altAlleleIdx = new ArrayList<Integer> (numReferenceHap_);
			// Splits reference haplotypes by their allele at causal row n. With a positive
			// threshold both lists are non-empty, which the later nextInt calls need, since
			// nextInt(0) throws.
			for(int j=0; j<numReferenceHap_; j++) {
				if(refMatrix.getBool(n,j)) altAlleleIdx.add(j);
				else refAlleleIdx.add(j);
			}
			
			
			// ==================================================
			// Computation of cases
			// ==================================================			
			for(int k=0; k<numCaseHap_; k++) {
				// With probability pCase the source is drawn uniformly among haplotypes carrying
				// the set allele at n, otherwise among those without it. Draws are with
				// replacement, so one reference haplotype can fill several cohort columns.
				if(random_.nextFloat() < pCase) {
					sourceIdx =  altAlleleIdx.get(random_.nextInt(altAlleleIdx.size()));
				}
				else {
					sourceIdx =  refAlleleIdx.get(random_.nextInt(refAlleleIdx.size()));
				}
				
				for(int l=0; l<numTags; l++) {
	
					// Only tag rows are copied, so the causal row reaches the output only if it is
					// itself a tag.
					cohort.setBool(l, k, refMatrix.getBool(tag2refMap.get(l), sourceIdx));
				} // end of for l
			} // end of for k

			
			// ==================================================			
			// Computation of controls
			// ==================================================			
			for(int k=numCaseHap_; k<numTotalHap_; k++) {
				// Same sampling with pControl, so control columns follow the reference frequency
				// at n. Every cohort cell is overwritten in each set, so reusing the matrix
				// carries nothing over between sets.
				if(random_.nextFloat() < pControl) {
					sourceIdx =  altAlleleIdx.get(random_.nextInt(altAlleleIdx.size()));
				}
				else {
					sourceIdx =  refAlleleIdx.get(random_.nextInt(refAlleleIdx.size()));
				}
				
				for(int l=0; l<numTags; l++) {
					cohort.setBool(l, k, refMatrix.getBool(tag2refMap.get(l), sourceIdx));
				} // end of for l
			} // end of for k
			
			// ====================================================
			// Write output for this data set
			// ====================================================		
			// Output files are numbered from 1, e.g. cohort.1.bgl.
			PrintWriter writer = BuhmFileWriter.openWriter(outputFile_ + "."  + (i+1) + ".bgl");
			
			writer.printf("# Simulation cohort in Beagle format\n");
			writer.printf("# Relative risk assumed: %f\n", relativeRisk_);
			writer.printf("# Causal SNP assumed: %s (MAF: %f, Index: %d)\n", refMatrixRsids.get(n), chosenMaf, n); 
			// The base position comes from the causal rsid's entry in the marker file, found
			// through refMarkerRsidIndexMap rather than through the reference row index n.
			writer.printf("# Base_position: %d\n", refMarker.get(refMarkerRsidIndexMap.get(refMatrixRsids.get(n))).pos);
			writer.printf("# Num of cases: %d, Num of controls: %d\n", numCaseHap_/2, numControlHap_/2);
			writer.printf("I id ");
			// Each individual owns two adjacent haplotype columns, so each id is written twice:
			// IND0 IND0 IND1 IND1 and so on.
			for(int j=0; j<numTotalHap_/2; j++) { writer.printf("IND%d IND%d ", j, j); }
			writer.printf("\n");
			writer.printf("A disease ");
			// Disease status 2 marks cases and 1 marks controls, in the same column order as the
			// cohort matrix.
			for(int j=0; j<numCaseHap_/2; j++) {writer.printf("2 2 ");}
			for(int j=0; j<numControlHap_/2; j++) {writer.printf("1 1 ");}
			writer.printf("\n");
			
			for(int j=0; j<numTags; j++) { // j : marker idx

				rsid = tagRsids.get(j);
				writer.printf("M %s ", rsid);

				for(int k=0; k<numTotalHap_; k++) {
					// A set bit prints the marker's second allele and an unset bit its first, both
					// taken from the marker file entry for the tag rsid.
					if(cohort.getBool(j, k)) { writer.printf("%s ", refMarker.get(refMarkerRsidIndexMap.get(rsid)).alleles[1]); }
					else {writer.printf("%s ", refMarker.get(refMarkerRsidIndexMap.get(rsid)).alleles[0]); }
				}
				writer.printf("\n");
			}
			BuhmFileWriter.closeWriter(writer);

		} // end of for i

	
	} // end of doIt

	
	/**
	 * Compute MAF of each marker (row) of a bit matrix.
	 */
	protected static ArrayList<Double> computeMaf(BitMatrix matrix) {
		ArrayList<Double> ret = new ArrayList<Double>();
		
		// Adds one entry per row, so a list index equals the reference row index, as used with n
		// in doIt.
		for(int i=0; i<matrix.numRows(); i++) {
			ret.add(computeMafOfRow(matrix, i));
		}
		return ret;
	}
	
	protected static double computeMafOfRow(BitMatrix matrix, int row) {
		int cnt = 0;
		
		for(int i=0; i<matrix.numColumns(); i++) {
			if(matrix.getBool(row, i)) cnt++;
		}
		// Returns the share of columns whose bit is set; 3 of 10 gives 0.3, and the result may
		// exceed 0.5. With zero columns the division yields NaN.
		return (double)cnt/matrix.numColumns();
	}
	
	/**
	 * Builds a new matrix whose row i copies row selection[i] of the input; rows may repeat or be
	 * reordered, and each index must be a valid row.
	 */
	protected static BitMatrix bitMatrixSelection(BitMatrix matrix, int[] selection) {
		
		BitMatrix tmpMatrix = new BitMatrix(selection.length, matrix.numColumns());

		for(int i=0; i<selection.length; i++) {
			for(int j=0; j<matrix.numColumns(); j++) {
				tmpMatrix.setBool(i, j, matrix.getBool(selection[i], j));
			}
		}
		return tmpMatrix;
	}
	/**
	 * Copy the selected rows of a bit matrix into a dense matrix of 1 (set) and 0 (unset).
	 */
	protected static DoubleMatrix2D bitMatrixToDoubleMatrix2D(BitMatrix matrix, int[] validEntry) {
	
		// Row i of the result mirrors row validEntry[i]; for example, validEntry {4, 1} puts row 4
		// first and row 1 second.
		DoubleMatrix2D ld = DoubleFactory2D.dense.make(validEntry.length, matrix.numColumns());
		for(int i=0; i< validEntry.length; i++) {
			for(int col=0; col<ld.columns(); col++) {
				if(matrix.getBool(validEntry[i], col)) ld.set(i, col, 1);
				else ld.set(i, col, 0);
			}
		}
		return ld;
	}
	
	
	/**
	 * Writes the message to standard error and ends the process with status -1.
	 */
	private static void printErrorAndQuit(String msg) {
		System.err.println(msg);
		System.exit(-1);
	}
	
}
