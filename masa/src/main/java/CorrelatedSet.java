import cern.colt.matrix.DoubleMatrix1D;
import cern.colt.matrix.DoubleMatrix2D;

import java.util.ArrayList;

/**
 * A putative causal reference SNP (index) with its proxy tags for the MVN method: the tags' cohort
 * indices, their NCPs and the correlation matrix among them.
 */
public class CorrelatedSet {
	public int index;
	/**
	 * Cohort indices of the proxies. ncps and rMat rows follow this same order.
	 */
	public ArrayList<Integer> tagIndex;
	public DoubleMatrix1D ncps;
	public DoubleMatrix2D rMat;
	public double prior;
}
