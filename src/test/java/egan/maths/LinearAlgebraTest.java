package egan.maths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class LinearAlgebraTest {

    @Test
    public void reducesToRowEchelonFormWithPivotsFirst() {
        // x + y + z = 6, x - y = 0, and their sum 2x + z = 6, with a zero row first
        double[][] a = {{0, 0, 0, 0}, {1, 1, 1, 6}, {1, -1, 0, 0}, {2, 0, 1, 6}};
        int[] pivoted = new int[4];
        // Returns the rank: the zero row and the sum row reduce away, and nonzero rows move to the
        // top.
        assertEquals(2, LinearAlgebra.reduceMat(a, pivoted));
        // One entry per column, right-hand side included: the row pivoting there, or -1.
        assertArrayEquals(new int[]{0, 1, -1, -1}, pivoted);
        assertArrayEquals(new double[]{1, 0, 0.5, 3}, a[0], 0);
        assertArrayEquals(new double[]{0, 1, 0.5, 3}, a[1], 0);
    }

    @Test
    public void pivotOnRightHandSideMarksContradiction() {
        // x + y = 2 and x + y = 3
        int[] pivoted = new int[3];
        assertEquals(2, LinearAlgebra.reduceMat(new double[][]{{1, 1, 2}, {1, 1, 3}}, pivoted));
        // Row 1 reduces to 0 = 1, so its pivot lands on the right-hand side column.
        assertArrayEquals(new int[]{0, -1, 1}, pivoted);
    }
}
