/*
 * Tests of Tensor covering several kinds of tensor: scalar, explicit (nested arrays, real or
 * complex), basis and constrained. They check lazy products of factors with optional index
 * placement, index braiding, pairwise contraction and matrix products. The stagedContraction tests
 * compare each result against one lazy product of all factors contracted in one call. The explicit
 * helper builds tensors with a reproducible, non-repeating pattern of components.
 * assertSameComponents walks every index tuple to compare complex pairs.
 */
package egan.maths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TensorTest {

    /**
     * The entries A[i][j] are used in the worked numbers below, e.g. A[1][0] = 3 and A[1][1] = 4.
     */
    private static final double[][] A = {{1, 2}, {3, 4}};

    private static Tensor matrix() {
        return new Tensor(A, 2, new int[]{2, 2}, false);
    }

    /**
     * {5, 6}
     */
    private static Tensor vector() {
        return new Tensor(new double[]{5, 6}, 1, new int[]{2}, false);
    }

    /**
     * An explicit tensor whose component number k, counting the last index
     * fastest, is (7k mod 11) - 5, or that plus (k mod 3) i when complex.
     */
    private static Tensor explicit(boolean complex, int... dims) {
        // fill returns nested arrays with one level per index; the one-element array k carries the
        // running component number through the recursion.
        return new Tensor(fill(dims, 0, new int[1], complex), dims.length, dims, complex);
    }

    /**
     * Complex tensors get one {re, im} pair per component below the last index level, while real
     * tensors end at a flat double row.
     */
    private static Object fill(int[] dims, int level, int[] k, boolean complex) {
        if (level == dims.length) {
            int v = k[0]++;
            // Precedence makes this ((v * 7) % 11) - 5; for v = 2 the pair is {3 - 5, 2} = {-2,
            // 2}.
            return new double[]{v * 7 % 11 - 5, v % 3};
        }
        // Real tensors stop one level early and store the last index as a plain double array.
        if (level == dims.length - 1 && !complex) {
            double[] row = new double[dims[level]];
            for (int j = 0; j < row.length; j++) {
                row[j] = k[0]++ * 7 % 11 - 5;
            }
            return row;
        }
        Object[] sub = new Object[dims[level]];
        for (int j = 0; j < sub.length; j++) {
            sub[j] = fill(dims, level + 1, k, complex);
        }
        return sub;
    }

    /**
     * Compares every component of two tensors of the same dimensions.
     */
    private static void assertSameComponents(Tensor expected, Tensor actual) {
        int rank = expected.rank;
        assertEquals(rank, actual.rank);
        int[] n = new int[rank];
        // Odometer loop: k starts at 0 so the all-zero tuple is checked first, and it ends when
        // every index has wrapped and k falls below 0. At rank 0 the inner loop exits at once, so
        // exactly one comparison is made.
        for (int k = 0; k >= 0;) {
            assertArrayEquals(expected.complexPair(n), actual.complexPair(n), 1e-9);
            // The last index is increased first; each index that reaches its dimension resets to 0
            // and carries into the one before.
            for (k = rank - 1; k >= 0 && ++n[k] == expected.dimensions[k]; k--) {
                n[k] = 0;
            }
        }
    }

    @Test
    public void componentsOfScalarExplicitComplexAndBasisTensors() {
        // A scalar has rank 0 and is read with an empty index array; its imaginary part is 0.
        Tensor s = new Tensor(2.5);
        assertEquals(2.5, s.realPart(new int[0]), 0);
        assertArrayEquals(new double[]{2.5, 0}, s.complexPair(new int[0]), 0);

        assertEquals(3, matrix().realPart(new int[]{1, 0}), 0);
        assertEquals(0, matrix().imaginaryPart(new int[]{1, 0}), 0);

        // {1+2i, 3-4i}
        Tensor z = new Tensor(new double[][]{{1, 2}, {3, -4}}, 1, new int[]{2}, true);
        // In a complex explicit tensor each innermost pair is {real, imaginary}, so component 1 is
        // 3 - 4i.
        assertEquals(3, z.realPart(new int[]{1}), 0);
        assertEquals(-4, z.imaginaryPart(new int[]{1}), 0);
        assertArrayEquals(new double[]{1, 2}, z.complexPair(new int[]{0}), 0);

        // The arguments are rank, dimensions and the position of the single 1. Both indices are
        // fixed by the position, so no index is left free and the constrained rank is 0.
        Tensor e = Tensor.basisTensor(2, new int[]{2, 3}, new int[]{1, 2});
        assertEquals(1, e.realPart(new int[]{1, 2}), 0);
        assertEquals(0, e.realPart(new int[]{1, 1}), 0);
        assertTrue(e.fitsConstraints(new int[]{1, 2}));
        assertFalse(e.fitsConstraints(new int[]{0, 2}));
        assertEquals(0, e.constrainedRank());
        // A rank-0 basis tensor with null dimensions and position reads as the scalar 1.
        assertEquals(1, Tensor.basisTensor(0, null, null).realPart(new int[0]), 0);

        // A with the constraint i = j keeps its diagonal only.
        Tensor d = new Tensor(A, 2, new int[]{2, 2}, false, 2, null,
                new LinearSystem(new double[][]{{1, -1, 0}}, 2, 1));
        // The row {1, -1, 0} is i - j = 0, so off-diagonal components read 0 and one free index
        // remains.
        assertEquals(4, d.realPart(new int[]{1, 1}), 0);
        assertEquals(0, d.realPart(new int[]{1, 0}), 0);
        assertEquals(1, d.constrainedRank());
    }

    @Test
    public void lazyProductsMultiplyTheirFactors() {
        // The static counter is shared by every tensor, so it is reset before counting.
        Tensor.multiplications = 0;
        Tensor p = new Tensor(new Tensor[]{matrix(), vector()}, 2);
        assertArrayEquals(new int[]{2, 2, 2}, p.dimensions);
        // The product's indices are A's two followed by the vector's: p(1,0,1) = A[1][0] * 6 = 18,
        // counted as one multiplication.
        assertEquals(18, p.realPart(new int[]{1, 0, 1}), 0);
        assertEquals(1, Tensor.multiplications);
        // A zero first factor ends the product uncounted.
        Tensor zeroFirst = new Tensor(new Tensor[]{new Tensor(new double[]{0, 1}, 1, new int[]{2}, false), vector()}, 2);
        // The first factor's component at index 0 is 0, so the result is 0 and the counter stays
        // at 1.
        assertEquals(0, zeroFirst.realPart(new int[]{0, 1}), 0);
        assertEquals(1, Tensor.multiplications);

        // A's indices go to positions 1 and 2, the vector's to 0.
        Tensor q = new Tensor(new Tensor[]{matrix(), vector()}, 2, new int[]{1, 2, 0});
        // q(1,1,0): position 0 is the vector index 0? No: position 0 is the vector's index 1,
        // giving 6, and positions 1 and 2 are A's indices 1 and 0, giving A[1][0] = 3.
        assertEquals(3 * 6, q.realPart(new int[]{1, 1, 0}), 0);

        // Merged constraints: the basis vector e1 at position 0, i = j on positions 1 and 2
        Tensor d = new Tensor(A, 2, new int[]{2, 2}, false, 2, null,
                new LinearSystem(new double[][]{{1, -1, 0}}, 2, 1));
        Tensor c = new Tensor(new Tensor[]{d, Tensor.basisTensor(1, new int[]{2}, new int[]{1})}, 2,
                new int[]{1, 2, 0});
        // The merged constraints fix position 0 at 1 and tie positions 1 and 2, leaving one free
        // index. Hence (1,1,1) gives A[1][1] = 4, and breaking either constraint gives 0.
        assertEquals(1, c.constrainedRank());
        assertEquals(4, c.realPart(new int[]{1, 1, 1}), 0);
        assertEquals(0, c.realPart(new int[]{0, 1, 1}), 0);
        assertEquals(0, c.realPart(new int[]{1, 0, 1}), 0);

        // (1+2i)(3+4i)
        Tensor z = new Tensor(new Tensor[]{
            new Tensor(new double[][]{{1, 2}}, 1, new int[]{1}, true),
            new Tensor(new double[][]{{3, 4}}, 1, new int[]{1}, true)}, 2);
        // (1+2i)(3+4i) = 3 + 4i + 6i + 8i² = -5 + 10i.
        assertArrayEquals(new double[]{-5, 10}, z.complexPair(new int[]{0, 0}), 0);
        assertEquals(-5, z.realPart(new int[]{0, 0}), 0);
    }

    @Test
    public void braidPermutesIndices() {
        // Index j moves to position m[j]: B(y, z, x) = T(x, y, z).
        Tensor t = explicit(false, 2, 3, 4);
        Tensor b = explicit(false, 2, 3, 4);
        // With dims {2, 3, 4} and m = {2, 0, 1}, the size-2 index moves to position 2, the size-3
        // index to 0 and the size-4 index to 1, giving {3, 4, 2}.
        b.braid(new int[]{2, 0, 1});
        assertArrayEquals(new int[]{3, 4, 2}, b.dimensions);
        // Placing b's indices at {1, 2, 0} undoes the braid, so every component must match the
        // unbraided tensor.
        Tensor back = new Tensor(new Tensor[]{b}, 1, new int[]{1, 2, 0});
        assertArrayEquals(t.dimensions, back.dimensions);
        assertSameComponents(t, back);

        // The constraint i0 = 1 follows its index to position 1.
        Tensor c = new Tensor(A, 2, new int[]{2, 2}, false, 2, null,
                new LinearSystem(new double[][]{{1, 0, 1}}, 2, 1));
        c.braid(new int[]{1, 0});
        // After the swap, reading (0,1) is the original (1,0), which meets i0 = 1 and gives
        // A[1][0] = 3; (1,0) is the original (0,1), which fails the constraint.
        assertEquals(3, c.realPart(new int[]{0, 1}), 0);
        assertEquals(0, c.realPart(new int[]{1, 0}), 0);

        Tensor p = new Tensor(new Tensor[]{matrix(), vector()}, 2);
        p.braid(new int[]{2, 0, 1});
        // p(x,y,z) = A[x][y] v[z]; after the braid, (0,1,1) reads y = 0, z = 1, x = 1, giving
        // A[1][0] * v[1] = 18.
        assertEquals(3 * 6, p.realPart(new int[]{0, 1, 1}), 0);

        // A map with a repeated target is not a permutation and is rejected.
        assertThrows(IllegalArgumentException.class, () -> matrix().braid(new int[]{0, 0}));
    }

    @Test
    public void contractSumsOverPairedIndices() {
        // Contracting index 0 with index 1 gives the trace 1 + 4 = 5.
        assertEquals(5, matrix().contract(new int[][]{{0, 1}}, 1).realPart(new int[0]), 0);
        // trace of {{1+i, 0}, {0, 2-3i}}
        Tensor z = new Tensor(new Object[]{new double[][]{{1, 1}, {0, 0}}, new double[][]{{0, 0}, {2, -3}}},
                2, new int[]{2, 2}, true);
        // The diagonal holds 1 + i and 2 - 3i, and their sum is 3 - 2i.
        assertArrayEquals(new double[]{3, -2}, z.contract(new int[][]{{0, 1}}, 1).complexPair(new int[0]), 0);

        // In the product the indices are A0, A1 and v0; pairing 1 with 2 sums A[i][j] v[j].
        Tensor av = new Tensor(new Tensor[]{matrix(), vector()}, 2).contract(new int[][]{{1, 2}}, 1);
        assertEquals(1 * 5 + 2 * 6, av.realPart(new int[]{0}), 0);
        assertEquals(3 * 5 + 4 * 6, av.realPart(new int[]{1}), 0);

        // E(i,j,k) with i = j, contracted over k with the vector: the result keeps i = j,
        // and only i is an array level.
        Tensor e = explicit(false, 2, 2, 2);
        // Setting the field directly makes the constraint i = j over the three indices i, j and k.
        e.constraints = new LinearSystem(new double[][]{{1, -1, 0, 0}}, 3, 1);
        Tensor r = new Tensor(new Tensor[]{e, vector()}, 2).contract(new int[][]{{2, 3}}, 1);
        // The surviving indices i and j are tied, so only one of them is stored as an array level.
        assertEquals(1, r.arrayRank);
        assertEquals(e.realPart(new int[]{1, 1, 0}) * 5 + e.realPart(new int[]{1, 1, 1}) * 6,
                r.realPart(new int[]{1, 1}), 0);
        // The i = j constraint carries through the contraction, so off-diagonal entries read 0.
        assertEquals(0, r.realPart(new int[]{1, 0}), 0);

        // e(1,0) summed against e2: no term fits, all zeros
        Tensor none = new Tensor(new Tensor[]{Tensor.basisTensor(2, new int[]{2, 3}, new int[]{1, 0}),
            Tensor.basisTensor(1, new int[]{3}, new int[]{2})}, 2).contract(new int[][]{{1, 2}}, 1);
        // The first factor fixes the shared index at 0 and the second fixes it at 2, so each term
        // in the sum is 0.
        assertEquals(0, none.realPart(new int[]{1}), 0);
        assertEquals(0, none.realPart(new int[]{0}), 0);
    }

    @Test
    public void contractRejectsBadPairs() {
        Tensor t = explicit(false, 2, 2, 3);
        // Index 3 is past rank 3.
        assertThrows(IllegalArgumentException.class, () -> t.contract(new int[][]{{0, 3}}, 1));
        // Index 1 appears in two pairs.
        assertThrows(IllegalArgumentException.class, () -> t.contract(new int[][]{{0, 1}, {1, 2}}, 2));
        // Indices 0 and 2 have sizes 2 and 3, which cannot be paired.
        assertThrows(IllegalArgumentException.class, () -> t.contract(new int[][]{{0, 2}}, 1));
    }

    @Test
    public void matrixProductContractsLastWithFirst() {
        Tensor aa = matrix().matrixProduct(matrix());
        // (A A)[0][0] = 1·1 + 2·3 = 7, and (A A)[1][1] = 3·2 + 4·4 = 22.
        assertEquals(7, aa.realPart(new int[]{0, 0}), 0);
        assertEquals(22, aa.realPart(new int[]{1, 1}), 0);
        // A {1+i, 2i}
        Tensor az = matrix().matrixProduct(new Tensor(new double[][]{{1, 1}, {0, 2}}, 1, new int[]{2}, true));
        // Row 0: 1(1+i) + 2(2i) = 1 + 5i; row 1: 3(1+i) + 4(2i) = 3 + 11i.
        assertArrayEquals(new double[]{1, 5}, az.complexPair(new int[]{0}), 0);
        assertArrayEquals(new double[]{3, 11}, az.complexPair(new int[]{1}), 0);
    }

    @Test
    public void stagedContractionOfChainsRingsAndCrossedEdges() {
        Tensor a = explicit(false, 2, 3), b = explicit(false, 3, 4), c = explicit(false, 4, 2);
        Tensor[] abc = {a, b, c};
        // Each edge pairs {factor, index} with {factor, index}: a's second index meets b's first,
        // and b's second meets c's first.
        int[][][] chain = {{{0, 1}, {1, 0}}, {{1, 1}, {2, 0}}};
        // In the product the indices run a0, a1, b0, b1, c0, c1, so the chain's pairs are {1, 2}
        // and {3, 4}.
        Tensor plain = new Tensor(abc, 3).contract(new int[][]{{1, 2}, {3, 4}}, 2);
        for (int base = 0; base < 3; base++) {
            // The result must be the same whichever factor is passed as the base, 0 to 2.
            assertSameComponents(plain, Tensor.stagedContraction(abc.clone(), 3, chain, 2, base));
        }

        // The third edge joins c's last index to a's first, closing the chain into a ring; every
        // index is summed and a rank-0 result remains.
        int[][][] ring = {{{0, 1}, {1, 0}}, {{1, 1}, {2, 0}}, {{2, 1}, {0, 0}}};
        Tensor trace = Tensor.stagedContraction(abc.clone(), 3, ring, 3, 0);
        assertEquals(0, trace.rank);
        assertEquals(plain.realPart(new int[]{0, 0}) + plain.realPart(new int[]{1, 1}),
                trace.realPart(new int[0]), 1e-9);

        // B(4x3) and A(2x3) over their second indices, B first: B A^T
        Tensor b2 = explicit(false, 4, 3);
        // In the product the indices are b2's 0 and 1 followed by a's 2 and 3, so the shared
        // second indices are 1 and 3.
        assertSameComponents(new Tensor(new Tensor[]{b2, a}, 2).contract(new int[][]{{1, 3}}, 1),
                Tensor.stagedContraction(new Tensor[]{b2, a}, 2, new int[][][]{{{0, 1}, {1, 1}}}, 1, 0));
    }

    @Test
    public void stagedContractionWithTracesLooseFactorsConstraintsAndComplex() {
        // D(3,2,3) traced over its indices 0 and 2, its index 1 joined to A's index 0
        Tensor d = explicit(false, 3, 2, 3), a = explicit(false, 2, 3);
        // The edge {0,0}–{0,2} joins two indices of the same factor, a trace; in the product,
        // pairs {0, 2} and {1, 3} match the two edges.
        assertSameComponents(new Tensor(new Tensor[]{d, a}, 2).contract(new int[][]{{0, 2}, {1, 3}}, 2),
                Tensor.stagedContraction(new Tensor[]{d, a}, 2,
                        new int[][][]{{{0, 0}, {0, 2}}, {{0, 1}, {1, 0}}}, 2, 0));

        // V joined to nothing: a lazy product, free indices in input order
        Tensor v = explicit(false, 2), b = explicit(false, 3, 4);
        // No edge touches v, so the result stays a lazy product, and the free indices come out as
        // v0, a0 and b1.
        Tensor loose = Tensor.stagedContraction(new Tensor[]{v, a, b}, 3,
                new int[][][]{{{1, 1}, {2, 0}}}, 1, 0);
        assertEquals(Tensor.PRODUCT, loose.type);
        // In the full product the indices are v0, a0, a1, b0 and b1, so the single edge is the
        // pair {2, 3}.
        assertSameComponents(new Tensor(new Tensor[]{v, a, b}, 3).contract(new int[][]{{2, 3}}, 1), loose);

        // Z (complex) . Delta (i = j) . e1
        Tensor z = explicit(true, 2, 3);
        Tensor delta = explicit(false, 3, 3);
        delta.constraints = new LinearSystem(new double[][]{{1, -1, 0}}, 2, 1);
        // e1 has length 3 with its 1 at index 1, which collapses the sum to the term with Delta's
        // second index equal to 1.
        Tensor e1 = Tensor.basisTensor(1, new int[]{3}, new int[]{1});
        Tensor[] zde = {z, delta, e1};
        // Z(1,1) and Delta(1,1) are both component number 4 in row-major order. Its real part is
        // (28 mod 11) - 5 = 1, and Z's imaginary part is 4 mod 3 = 1.
        Tensor expected = new Tensor(zde, 3).contract(new int[][]{{1, 2}, {3, 4}}, 2);
        // Z(1,1) Delta(1,1) = (1+i) 1
        assertArrayEquals(new double[]{1, 1}, expected.complexPair(new int[]{1}), 0);
        // Each base from 0 to 2 must reproduce the complex components of the single contraction.
        for (int base = 0; base < 3; base++) {
            assertSameComponents(expected, Tensor.stagedContraction(zde.clone(), 3,
                    new int[][][]{{{0, 1}, {1, 0}}, {{1, 1}, {2, 0}}}, 2, base));
        }
    }
}
