package egan.maths;

import egan.geometry.GraphEdge;
import egan.geometry.GraphNode;
import egan.geometry.GraphNodeLink;

/**
 * A tensor whose components are either held explicitly in nested arrays
 * or given lazily as a product of other tensors. Linear constraints on the
 * index values mark the components that are known to be zero.
 */
public class Tensor {

    /**
     * Largest number of array elements allocated for components so far.
     */
    public static int maxSize = 0;
    /**
     * Count of component multiplications made while evaluating products.
     */
    public static int multiplications = 0;
    /**
     * Tensor types: components held explicitly, or a lazy product of tensors.
     */
    public static final int
            EXPLICIT = 0,
            PRODUCT = 1;
    /**
     * Only EXPLICIT and PRODUCT are handled. realPart returns 0 and complexPair returns null for
     * any other type value.
     */
    public int type = EXPLICIT;
    // Complex components are stored with a last array dimension of 2.
    public boolean complex;
    /**
     * The number of indices.
     */
    public int rank;
    /**
     * The range of values of each index.
     */
    public int[] dimensions;
    /**
     * For an explicit tensor, maps each array level to the index that selects it;
     * for a product, maps the factors' indices to positions in this tensor
     * (null for the standard order).
     */
    public int[] indexMap;
    /**
     * Linear equations that the indices of a non-zero component must satisfy,
     * or null if there are none.
     */
    public LinearSystem constraints;
    /**
     * Nested arrays of components for an explicit tensor, Double for a scalar.
     */
    public Object components;
    /**
     * Number of array levels used by the components, excluding the complex pair.
     */
    public int arrayRank;
    /**
     * The factors of a product tensor.
     */
    public int nTensorList;
    public Tensor[] tensorList;
    /**
     * Reusable array for the indices passed to a factor.
     */
    int[] mappedIndices;

    /**
     * A scalar tensor.
     */
    public Tensor(double x) {
        // Rank and arrayRank stay 0, so realPart reads this Double directly.
        components = new Double(x);
    }

    // Explicit tensor with one array level per index.
    public Tensor(
            Object components, int rank, int[] dimensions, boolean complex) {
        this(components, rank, dimensions, complex, rank, null, null);
    }

    public Tensor(Object components, int rank, int[] dimensions,
            boolean complex, int arrayRank, int[] indexMap,
            LinearSystem constraints) {
        this.components = components;
        this.rank = rank;
        this.dimensions = dimensions;
        this.complex = complex;
        this.arrayRank = arrayRank;
        this.indexMap = indexMap;
        this.constraints = constraints;
        // With no map given, array level j is selected by index j. A tensor with no array levels
        // gets no map.
        if (indexMap == null && arrayRank > 0) {
            this.indexMap = new int[arrayRank];
            for (int j = 0; j < arrayRank; j++) {
                this.indexMap[j] = j;
            }
        }
    }

    /**
     * Product of tensors, for evaluation later. No index mapping.
     */
    public Tensor(Tensor[] tensorList, int n) {
        this(tensorList, n, null);
    }

    /**
     * Product of tensors with a given index map, for evaluation later.
     * The ranks of the factors are added; imap (null for the standard order)
     * gives the position of each factor index in the product.
     */
    public Tensor(Tensor[] tensorList, int n, int[] imap) {
        type = PRODUCT;
        this.tensorList = tensorList;
        nTensorList = n;
        this.indexMap = imap;
        // The product is complex as soon as any factor is complex. realPart then goes through
        // complexPair, because the real part of a product of complex factors needs their imaginary
        // parts too.
        complex = false;
        rank = 0;
        // Add up ranks, note complex factors and collect constraints.
        LinearSystem[] systems = new LinearSystem[n];
        int count = 0;
        for (int j = 0; j < n; j++) {
            Tensor t = tensorList[j];
            rank += t.rank;
            if (t.complex) {
                complex = true;
            }
            if (t.constraints != null) {
                systems[j] = t.constraints;
                count++;
            }
        }
        // A product of rank-0 factors keeps dimensions and mappedIndices null. Every factor then
        // has rank 0 and is read at the caller's own offset.
        if (rank > 0) {
            dimensions = new int[rank];
            // Place the factors' dimensions according to the index mapping.
            for (int j = 0, l = 0; j < n; j++) {
                Tensor t = tensorList[j];
                int trank = t.rank;
                int[] tdimens = t.dimensions;
                for (int k = 0; k < trank; k++) {
                    // Factor index l + k goes to position imap[l + k]. For example, with two
                    // rank-2 factors and imap {2,3,0,1}, the first factor's dimensions fill
                    // positions 2 and 3.
                    dimensions[ null == imap ? l + k : imap[l + k]] = tdimens[k];
                }
                l += trank;
            }
            mappedIndices = new int[rank];
        }
        if (count > 0) {
            // When only some factors have constraints, each of the others gets an empty system
            // with its own rank as the variable count. This keeps the systems aligned with the
            // factors' index ranges.
            if (count < n) {
                // Ensure that any constraint=null replaced by empty system
                for (int j = 0; j < n; j++) {
                    if (systems[j] == null) {
                        systems[j] = new LinearSystem(null, tensorList[j].rank, 0);
                    }
                }
            }
            constraints = LinearSystem.mergeSystems(
                    systems, n, false, imap);
        }
    }

    /**
     * Tensor equal to 1 at the given index values and 0 elsewhere.
     */
    public static Tensor basisTensor(int rank, int[] dimensions, int[] indices) {
        if (0 == rank) {
            return new Tensor(1);
        }
        // There is one equation per index, of the form index j = indices[j], and the last column
        // holds the right-hand side. For rank 2 and indices {1,3}, the rows are {1,0,1} and
        // {0,1,3}.
        double[][] eqs = new double[rank][rank + 1];
        for (int j = 0; j < rank; j++) {
            eqs[j][j] = 1;
            eqs[j][rank] = indices[j];
        }
        // No array levels are stored. The single value 1 is returned wherever the constraints
        // hold, and realPart gives 0 everywhere else.
        return new Tensor(new Double(1), rank, dimensions, false, 0, null,
                new LinearSystem(eqs, rank, rank));
    }

    /**
     * Decide if the constraints permit an index combination.
     * If there are no constraints, the result is always true.
     */
    public boolean fitsConstraints(int[] n) {
        return fitsConstraints(n, 0);
    }

    /**
     * Decide if the constraints permit the index combination starting at off.
     */
    public boolean fitsConstraints(int[] n, int off) {
        if (null != constraints) {
            int nEq = constraints.nEq;
            double[][] a = constraints.a;
            for (int j = 0, nv = rank; j < nEq; j++) {
                double sum = 0;
                double[] eq = a[j];
                for (int k = 0; k < nv; k++) {
                    sum += n[off + k] * eq[k];
                }
                // Coefficients are doubles, so an exact comparison is avoided. eq[nv] is the
                // right-hand side.
                if (Math.abs(sum - eq[nv]) > tolerance) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Rank less the number of constraint equations.
     */
    public int constrainedRank() {
        // For example, rank 3 with one equation gives 2.
        return rank - (null == constraints ? 0 : constraints.nEq);
    }

    /**
     * Obtain the real component value (possibly 0) at a given index.
     * The index must not be out of array bounds.
     */
    public double realPart(int[] n) {
        return realPart(n, 0, true);
    }

    /**
     * Real component at the indices starting at off. When zeroed is true,
     * indices that violate the constraints give 0.
     */
    private double realPart(int[] n, int off, boolean zeroed) {
        if (complex) {
            return complexPair(n, off, zeroed)[0];
        }
        // Constraints are tested before the arrays are touched, so components ruled out by them
        // are never read.
        if (zeroed && !fitsConstraints(n, off)) {
            return 0;
        }
        if (type == EXPLICIT) {
            if (arrayRank == 0) {
                // Scalar
                return ((Double) components).doubleValue();
            }
            Object node = components;
            int l = arrayRank - 1;
            for (int j = 0; j < l; j++) {
                Object[] arr = (Object[]) node;
                // Level j is selected by index indexMap[j]. Indices that select no level are not
                // used to find the value.
                node = arr[n[off + indexMap[j]]];
            }
            double[] arr = (double[]) node;
            return arr[n[off + indexMap[l]]];
        } else if (type == PRODUCT) {
            // Multiply the factors' components, passing each factor its indices.
            double x = 0;
            for (int j = 0, k = 0; j < nTensorList; j++) {
                Tensor t = tensorList[j];
                int nv = t.rank;
                double p;
                // Without a map, the factor's indices are read contiguously at off + k. With a
                // map, they are gathered into this tensor's own buffer, and the factor reads them
                // from position 0.
                if (indexMap == null || nv == 0) {
                    p = t.realPart(n, off + k, zeroed);
                } else {
                    for (int m = 0; m < nv; m++) {
                        mappedIndices[m] = n[off + indexMap[k + m]];
                    }
                    p = t.realPart(mappedIndices, 0, zeroed);
                }
                // Stop as soon as the product is zero.
                if (j == 0) {
                    // A zero factor, including one whose constraints fail, ends the product early.
                    // The remaining factors are then neither evaluated nor counted.
                    if ((x = p) == 0) {
                        break;
                    }
                } else {
                    // Only multiplications after the first factor are counted. Three non-zero
                    // factors add 2.
                    multiplications++;
                    if ((x *= p) == 0) {
                        break;
                    }
                }
                k += nv;
            }
            return x;
        }
        return 0;
    }

    /**
     * Obtain the imaginary component value (possibly 0) at a given index.
     * The index must not be out of array bounds.
     */
    public double imaginaryPart(int[] n) {
        return imaginaryPart(n, 0, true);
    }

    private double imaginaryPart(int[] n, int off, boolean zeroed) {
        if (complex) {
            return complexPair(n, off, zeroed)[1];
        }
        return 0d;
    }
    /**
     * This array is shared by all callers and must not be written to.
     */
    static final double[] complexZero = new double[]{0, 0};

    /**
     * Obtain the complex component value as {real, imaginary}.
     */
    public double[] complexPair(int[] n) {
        return complexPair(n, 0, true);
    }

    private double[] complexPair(int[] n, int off, boolean zeroed) {
        if (!complex) {
            // A real tensor is returned as a new pair with imaginary part 0.
            return new double[]{realPart(n, off, zeroed), 0};
        }
        if (zeroed && !fitsConstraints(n, off)) {
            return complexZero;
        }
        if (type == EXPLICIT) {
            Object node = components;
            for (int j = 0, l = arrayRank; j < l; j++) {
                Object[] arr = (Object[]) node;
                node = arr[n[off + indexMap[j]]];
            }
            // This is the stored pair array itself, not a copy.
            return (double[]) node;
        } else if (type == PRODUCT) {
            // Multiply the factors' components, passing each factor its indices.
            double x = 0, y = 0;
            for (int j = 0, k = 0; j < nTensorList; j++) {
                Tensor t = tensorList[j];
                int nv = t.rank;
                double[] xy;
                if (indexMap == null || nv == 0) {
                    xy = t.complexPair(n, off + k, zeroed);
                } else {
                    for (int m = 0; m < nv; m++) {
                        mappedIndices[m] = n[off + indexMap[k + m]];
                    }
                    xy = t.complexPair(mappedIndices, 0, zeroed);
                }
                double p = xy[0], q = xy[1];
                if (j == 0) {
                    x = p;
                    y = q;
                    if (p == 0 && q == 0) {
                        break;
                    }
                } else {
                    multiplications++;
                    // This computes (x + iy)(p + iq). z holds the new real part so that y is
                    // updated with the old x. For example, (1+2i)(3+4i) = -5+10i.
                    double z = x * p - y * q;
                    y = x * q + y * p;
                    x = z;
                    if (z == 0 && y == 0) {
                        break;
                    }
                }
                k += nv;
            }
            return new double[]{x, y};
        }
        return null;
    }

    /**
     * Permute the indices: index j moves to position m[j].
     */
    public void braid(int[] m) {
        if (0 == rank) {
            return;
        }
        boolean changed = false;
        boolean[] placed = new boolean[rank];
        for (int j = 0; j < rank; j++) {
            int t = m[j];
            // Each target position may be used only once, so m must be a permutation of 0..rank-1.
            if (t < 0 || t >= rank || placed[t]) {
                throw new IllegalArgumentException("Invalid permutation of indices");
            }
            placed[t] = true;
            if (t != j) {
                changed = true;
            }
        }
        // The identity permutation leaves everything unchanged.
        if (!changed) {
            return;
        }
        // Set the dimensions array.
        int[] newDims = new int[rank];
        for (int j = 0; j < rank; j++) {
            // For example, with m = {1,0} and dimensions {3,5}, the new dimensions are {5,3}.
            newDims[m[j]] = dimensions[j];
        }
        dimensions = newDims;
        // Set the index map.
        if (null == indexMap) {
            // A null map stands for the standard order, so the new map is m itself.
            indexMap = new int[rank];
            System.arraycopy(m, 0, indexMap, 0, rank);
        } else {
            int l = indexMap.length;
            int[] newMap = new int[l];
            for (int j = 0; j < l; j++) {
                // An entry that pointed at old index position indexMap[j] now points at its new
                // position.
                newMap[j] = m[indexMap[j]];
            }
            indexMap = newMap;
        }
        // Deal with constraints
        if (null != constraints) {
            // m is passed as the map so the equations follow the indices to their new positions.
            constraints = LinearSystem.mergeSystems(
                    new LinearSystem[]{constraints}, 1, false, m);
        }
    }

    /**
     * Contract n pairs of indices, summing over equal values of each pair.
     * Dimensions of each pair must be equal. The remaining indices keep
     * their order.
     */
    public Tensor contract(int[][] indices, int n) {
        // With no pairs the same tensor is returned, not a copy.
        if (n == 0) {
            return this;
        }

        // Check the index pairs; each pair gives the equation first - second = 0.
        boolean[] used = new boolean[rank];
        // Each row encodes index t - index k = 0, with a zero right-hand side.
        double[][] pairEquations = new double[n][rank + 1];
        for (int j = 0; j < n; j++) {
            int[] idx = indices[j];
            int t = idx[0];
            int k = idx[1];
            if (t < 0 || t >= rank || k < 0 || k >= rank) {
                throw new IllegalArgumentException("Index out of range");
            }
            if (used[t] || used[k]) {
                throw new IllegalArgumentException("Index duplicated");
            }
            if (dimensions[t] != dimensions[k]) {
                throw new IllegalArgumentException("Paired indices have mismatched dimensions");
            }
            used[t] = true;
            used[k] = true;
            double[] b = pairEquations[j];
            b[t] = 1.0;
            b[k] = -1.0;
        }
        // Free indices remaining after the contraction.
        int freeCount = rank - 2 * n;
        int[] freeIndices = new int[rank];
        for (int j = 0, k = 0; j < rank; j++) {
            if (!used[j]) {
                freeIndices[k++] = j;
            }
        }
        LinearSystem sum = new LinearSystem(pairEquations, rank, n);
        if (null != constraints) {
            sum = LinearSystem.mergeSystems(new LinearSystem[]{constraints, sum},
                    2, true, null);
        }
        // An inconsistent system means no term survives the sum. The result is then the
        // zero-filled array, kept with the constraints reduced to the free indices.
        boolean incon = sum.inconsistent;
        LinearSystem ref;
        if (!incon) {
            ref = sum.removeVariables(used);
        } else {
            ref = constraints == null ? null
                    : constraints.removeVariables(used);
        }
        // A null reduced system means no constraints remain on the free indices, and all of them
        // are treated as independent.
        boolean hasRef = ref != null;
        // Free indices independent in the reduced system must be independent in the full one.
        if (freeCount > 0 && !incon) {
            boolean[] freeIndep = new boolean[rank];
            for (int j = 0; j < freeCount; j++) {
                freeIndep[freeIndices[j]] = hasRef ? ref.indepFlags[j] : true;
            }
            if (!sum.setIndependent(freeIndep)) {
                throw new IllegalArgumentException(
                        "Can't handle tensor constraints");
            }
        }
        // Only independent free indices become array levels. Dependent ones follow from the
        // constraints stored with the result.
        int indepCount = hasRef ? ref.nIndep : freeCount;
        // A complex result gets one more level of size 2 for the pair.
        int newArrayRank = indepCount + (complex ? 1 : 0);
        int[] newDims = (freeCount > 0) ? new int[freeCount] : null;
        int[] arrayDims = (newArrayRank > 0) ? new int[newArrayRank] : null;
        int[] cidxLimits = new int[n];
        int[] freeOriginal = null, freeOut = null, solIndices = null;
        if (indepCount > 0) {
            freeOriginal = new int[indepCount];
            freeOut = new int[indepCount];
            solIndices = new int[indepCount];
        }
        int[] cidxOriginal = new int[n];
        int[] cidxSolIndices = new int[n];
        // Indices determined by the solution of the system.
        int[] depIndex = new int[rank];
        int indepPassed = 0;

        int outPt = 0;
        int cPt = 0, freePt = 0, depPt = 0;
        for (int j = 0; j < rank; j++) {
            boolean indep = !incon && sum.indepFlags[j];
            if (used[j]) {
                // Independent contracted indices are summed over.
                if (indep) {
                    cidxLimits[cPt] = dimensions[j];
                    cidxOriginal[cPt] = j;
                    // Row 0 of the solution holds the constant part. Row i + 1 holds the
                    // coefficients of the i-th independent variable, counted over all indices in
                    // order.
                    cidxSolIndices[cPt++] = indepPassed + 1;
                }
            } else {
                // Free indices left independent become array levels of the result.
                newDims[freePt] = dimensions[j];
                if (!hasRef || ref.indepFlags[freePt]) {
                    arrayDims[outPt] = dimensions[j];
                    freeOriginal[outPt] = j;
                    freeOut[outPt] = freePt;
                    solIndices[outPt++] = indepPassed + 1;
                }
                freePt++;
            }
            if (indep) {
                indepPassed++;
            } else {
                // Indices not independent are computed from the solution rows for each
                // combination.
                depIndex[depPt++] = j;
            }
        }
        if (complex) {
            arrayDims[outPt] = 2;
        }
        // Array elements start at zero, so output components that receive no terms stay 0.
        Object newComponents = createArray(arrayDims, newArrayRank, 0);
        if (incon) {
            return new Tensor(newComponents, freeCount, newDims, complex,
                    indepCount, freeOut, ref);
        }
        double[][] a = sum.solution;
        double[] soln1 = a[0], result = new double[rank], sumVector = new double[rank];
        int[] thisIndex = new int[rank];
        int[] outputValues = indepCount > 0 ? new int[indepCount] : null;
        outputLoop:
        while (true) {
            // Dependent index values implied by the current free index values.
            for (int l = 0; l < depPt; l++) {
                int k = depIndex[l];
                // Dependent values are computed as constant part plus the sum of coefficient times
                // free value. The summed indices are added next.
                result[k] = soln1[k];
            }
            for (int p, l = 0; l < indepCount; l++) {
                double[] s1 = a[solIndices[l]];
                p = outputValues[l];
                thisIndex[freeOriginal[l]] = p;
                for (int q, k = 0; k < depPt; k++) {
                    q = depIndex[k];
                    result[q] += s1[q] * p;
                }
            }
            double sr = 0, si = 0;
            // The summation counter is recreated at zero for each output component.
            int[] cidx = cPt > 0 ? new int[cPt] : null;
            while (true) {
                // Add the contribution of the summed indices to the dependent ones.
                for (int k = 0; k < depPt; k++) {
                    int p = depIndex[k];
                    sumVector[p] = result[p];
                }
                for (int m = 0; m < cPt; m++) {
                    int q = cidx[m];
                    thisIndex[cidxOriginal[m]] = q;
                    double[] s1 = a[cidxSolIndices[m]];
                    for (int k = 0; k < depPt; k++) {
                        int p = depIndex[k];
                        sumVector[p] += s1[p] * q;
                    }
                }
                // Skip combinations whose dependent indices fall outside their range.
                boolean outOfRange = false;
                for (int k = 0; k < depPt; k++) {
                    int p = depIndex[k];
                    // Values computed in doubles are rounded before use. Combinations that put a
                    // dependent index outside its dimension add nothing.
                    int v = (int) Math.round(sumVector[p]);
                    if (v < 0 || v >= dimensions[p]) {
                        outOfRange = true;
                        break;
                    }
                    thisIndex[p] = v;
                }
                if (!outOfRange) {
                    if (complex) {
                        // The indices come from a solution of the merged system, so the constraint
                        // test is skipped.
                        double[] xy = complexPair(thisIndex, 0, false);
                        sr += xy[0];
                        si += xy[1];
                    } else {
                        sr += realPart(thisIndex, 0, false);
                    }
                }
                // Advance the summation counter.
                int k = 0;
                // The counter advances like an odometer, with counter 0 changing fastest. With no
                // summed indices, k equals cPt at once and exactly one term is taken.
                while (k < cPt && ++cidx[k] == cidxLimits[k]) {
                    cidx[k++] = 0;
                }
                if (k == cPt) {
                    // One component done, store it.
                    if (newArrayRank == 0) {
                        // With no array levels, the result is a scalar Double.
                        newComponents = new Double(sr);
                    } else if (complex) {
                        setComplexValue(newComponents, indepCount, outputValues, sr, si);
                    } else {
                        setValue(newComponents, indepCount, outputValues, sr);
                    }
                    // Advance to the next output component.
                    int m = 0;
                    // Output counters advance the same way, bounded by arrayDims. With no levels,
                    // the loop ends after one component.
                    while (m < indepCount && ++outputValues[m] == arrayDims[m]) {
                        outputValues[m++] = 0;
                    }
                    if (m == indepCount) {
                        break outputLoop;
                    }
                    // Leaving only the inner loop makes the outer loop recompute the dependent
                    // values for the new output counters.
                    break;
                }
            }
        }

        // Result level l is selected by output index freeOut[l].
        return new Tensor(newComponents, freeCount, newDims, complex,
                indepCount, freeOut, ref);
    }

    /**
     * Matrix product: contracts the last index of this tensor with the
     * first index of t.
     */
    public Tensor matrixProduct(Tensor t) {
        // The product's indices are this tensor's followed by t's, so rank - 1 is this tensor's
        // last index and rank is t's first.
        int[][] indices = {{rank - 1, rank}};
        Tensor[] tensors = new Tensor[2];
        tensors[0] = this;
        tensors[1] = t;
        return new Tensor(tensors, 2).contract(indices, 1);
    }

    /**
     * Contract a set of tensors in stages, using a graph whose nodes are the
     * factors and whose edges are the contracted index pairs. Each indices[j]
     * holds two {factor, index} pairs. Self-contractions are done first; then,
     * starting the search at factor base, the pair of connected factors with
     * the lowest combined constrained rank is contracted, until no connected
     * pair remains. The remaining factors are returned as a product whose
     * free indices are ordered as in the input.
     */
    public static Tensor stagedContraction(Tensor[] a, int tensorCount, int[][][] indices, int edgeCount, int base) {
        int[][] pairs = new int[edgeCount][2];
        GraphNode[] node = new GraphNode[tensorCount];
        int totalRank = 0;
        for (int m = 0; m < tensorCount; m++) {
            Tensor ac = a[m];
            int rk = ac.rank;
            node[m] = new GraphNode(null, ac, false, rk);
            node[m].ID = m;
            totalRank += rk;
        }
        // A single node collects all the uncontracted indices, if any.
        int outputValence = totalRank - 2 * edgeCount;
        GraphNode outputPlaceholder = null;
        if (outputValence > 0) {
            outputPlaceholder = new GraphNode(null, null, false, outputValence);
        }
        // contracted[j][k] counts the index pairs joining factors j and k.
        int[][] contracted = new int[tensorCount][tensorCount];
        // Add the edges to the graph.
        GraphEdge[] edge = new GraphEdge[edgeCount];
        for (int j = 0; j < edgeCount; j++) {
            int[][] idx = indices[j];
            int[] idx1 = idx[0], idx2 = idx[1];
            int ix1 = idx1[0], ix2 = idx2[0];
            edge[j] = new GraphEdge(
                    node[ix1], idx1[1], node[ix2], idx2[1], null);
            // A pair within one factor adds 2 to that factor's diagonal entry.
            contracted[ix1][ix2]++;
            contracted[ix2][ix1]++;
        }
        // Attach the free indices to the output node in order.
        if (outputValence > 0) {
            int p = 0;
            for (int j = 0; j < tensorCount; j++) {
                GraphNode tj = node[j];
                int t = tj.valence;
                GraphNodeLink l = tj.firstLink;
                for (int n = 0; n < t; n++) {
                    if (null == l.edgeLink) {
                        // Free indices are numbered in order of factor, then index. These ring
                        // numbers are later read as their final positions.
                        new GraphEdge(tj, n, outputPlaceholder, p++, null);
                    }
                    l = l.next;
                }
            }
            outputPlaceholder.numberRing();
        }

        // Contract each factor's pairs of its own indices.
        for (int j = 0; j < tensorCount; j++) {
            if (contracted[j][j] != 0) {
                GraphNode np = node[j];
                np.numberRing();
                int t = np.valence;
                boolean[] accounted = new boolean[t];
                GraphNodeLink l = np.firstLink;
                int p = 0;
                for (int n = 0; n < t; n++) {
                    // Pair each of the factor's own links with the link at its other end. Marking
                    // that end prevents the pair from being taken twice.
                    if (!accounted[n] && l.edgeLink.node == np) {
                        int u = l.edgeLink.ringNumber;
                        pairs[p][0] = n;
                        pairs[p++][1] = u;
                        accounted[u] = true;
                    }
                    l = l.next;
                }
                Tensor z = (Tensor) (np.extra);
                np.extra = z.contract(pairs, p);
                np.destroyLinksWith(np);
            }
        }

        int leader = base;
        int pairCount;
        for (int count = tensorCount;;) {
            // Find the connected pair of factors with the lowest combined constrained rank.
            int bestValue = Integer.MAX_VALUE, chosenNode = -1, partnerNode = -1;
            for (int m = 0; m < tensorCount; m++) {
                // The search starts at leader and wraps around. It stops at the first node that
                // has any connected partner, so the lowest value is taken among that node's
                // partners only.
                int current = (leader + m) % tensorCount;
                GraphNode np = node[current];
                if (np == null) {
                    continue;
                }
                int[] pairCounts = contracted[current];
                Tensor host = (Tensor) (np.extra);
                int t = host.constrainedRank();
                for (int k = 0; k < tensorCount; k++) {
                    if (k == current || node[k] == null) {
                        continue;
                    }
                    int s;
                    if ((s = pairCounts[k]) <= 0) {
                        continue;
                    }
                    GraphNode yp = node[k];
                    int partnerRank = ((Tensor) (yp.extra)).constrainedRank();
                    // Combined constrained rank minus the shared pair count. For example, 3 + 2 -
                    // 1 gives 4.
                    int cost = t + partnerRank - s;
                    if (cost < bestValue) {
                        bestValue = cost;
                        chosenNode = current;
                        partnerNode = k;
                    }
                }
                if (chosenNode >= 0) {
                    break;
                }
            }
            if (chosenNode == -1) {
                // No connected pairs left: return the remaining factors as a product.
                int nOut = count > 1 ? 1 : 0;
                int arrayCount = 0, iCount = 0;
                Tensor[] a2 = null;
                if (nOut != 0) {
                    a2 = new Tensor[count];
                }
                int[] totalOrder = outputValence > 0 ? new int[outputValence] : null;
                for (int n = 0; n < tensorCount; n++) {
                    GraphNode np = node[n];
                    if (np != null) {
                        int u = np.valence;
                        GraphNodeLink l = np.firstLink;
                        for (int m = 0; m < u; m++) {
                            // By now every remaining link leads to the output node, so its ring
                            // number gives the index's final position.
                            totalOrder[iCount++] = l.edgeLink.ringNumber;
                            l = l.next;
                        }
                        Tensor t = (Tensor) np.extra;
                        if (nOut == 0) {
                            t.braid(totalOrder);
                            return t;
                        }
                        a2[arrayCount++] = t;
                    }
                }
                return new Tensor(a2, arrayCount, totalOrder);
            }
            // Contract the chosen pair into the partner node.
            GraphNode gp = node[chosenNode];
            GraphNode np = node[partnerNode];
            Tensor z = (Tensor) (gp.extra);
            Tensor w = (Tensor) (np.extra);
            np.numberRing();
            int t = z.rank;
            int p = 0;
            GraphNodeLink l = gp.firstLink;
            for (int n = 0; n < t; n++) {
                GraphNodeLink e = l.edgeLink;
                if (e.node == np) {
                    pairs[p][0] = n;
                    // The partner's indices follow the chosen factor's in the product, so they are
                    // offset by t.
                    pairs[p++][1] = t + e.ringNumber;
                }
                l = l.next;
            }
            Tensor[] b = new Tensor[]{z, w};
            np.extra = new Tensor(b, 2).contract(pairs, p);
            np.mergeWith(gp, true);
            node[chosenNode] = null;
            count--;
            // Move the chosen node's connections to the partner.
            int[] la = contracted[chosenNode];
            int[] lb = contracted[partnerNode];
            for (int q = 0; q < tensorCount; q++) {
                // The contracted pair's own count is not carried over, since those indices were
                // just summed.
                if (q != partnerNode && (pairCount = la[q]) > 0) {
                    lb[q] += pairCount;
                    contracted[q][chosenNode] -= pairCount;
                    contracted[q][partnerNode] += pairCount;
                }
            }
            // The next search starts at the merged node.
            leader = partnerNode;
        }
    }

    private static Object createArray(int[] newDims, int rank, int j) {
        int size = 1;
        for (int k = 0; k < rank; k++) {
            size *= newDims[k];
        }
        // maxSize records the total element count, including the size-2 complex level when
        // present.
        if (size > maxSize) {
            maxSize = size;
        }
        if (0 == rank) {//Return a scalar
            return new Double(0);
        } else if (1 == rank) {//A basic double[]
            return new double[newDims[j]];
        } else {//Multiple dimensions
            Object[] newThing = new Object[newDims[j]];
            for (int k = 0; k < newThing.length; k++) {
                newThing[k] = createArray(newDims, rank - 1, j + 1);
            }
            return newThing;
        }
    }

    private static void setValue(Object tensorComponents, int rank, int array[], double value) {
        Object node = tensorComponents;
        for (int k = 0, l = rank - 1; k < l; k++) {
            Object[] arr = (Object[]) node;
            node = arr[array[k]];
        }
        double[] arr = (double[]) node;
        arr[array[rank - 1]] = value;
    }

    /**
     * The walk covers all rank levels and ends at the size-2 pair array.
     */
    private static void setComplexValue(Object tensorComponents, int rank, int array[], double value, double value2) {
        Object node = tensorComponents;
        for (int k = 0; k < rank; k++) {
            Object[] arr = (Object[]) node;
            node = arr[array[k]];
        }
        double[] node2 = (double[]) node;
        node2[0] = value;
        node2[1] = value2;
    }
    /**
     * Tolerance when testing index values against the constraint equations.
     */
    final static double tolerance = 1.0e-8;
}
