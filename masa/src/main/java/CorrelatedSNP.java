/**
 * A SNP tied to a tag: its index, its prior weight, its non-centrality parameter (NCP) and its
 * correlation r with the tag.
 */
public class CorrelatedSNP {
	/**
	 * A reference index in tagToSnps lists, but a cohort index in MVN tag lists.
	 */
	public int index;
	public double prior;
	public double ncp;
	public double r;
}
