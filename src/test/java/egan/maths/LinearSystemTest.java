/*
 * Tests of LinearSystem, built from augmented rows that give the coefficients of each variable and
 * then the right-hand side. The tests check which variables come out independent and how the
 * solution rows give every variable from them. solution[0] holds the values with every independent
 * variable at zero, and row k + 1 holds the change per unit of the k-th independent variable. They
 * then check re-choosing the independent variables, merging systems in three layouts, and
 * eliminating variables.
 */
package egan.maths;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LinearSystemTest {

    /**
     * x0 + x1 + x2 = 6, x0 - x1 = 0, x3 = 2; x4 is in no equation.
     */
    private static LinearSystem system() {
        // Five variables and three equations, so each row has six entries, the last being the
        // right-hand side.
        return new LinearSystem(new double[][]{
            {1, 1, 1, 0, 0, 6}, {1, -1, 0, 0, 0, 0}, {0, 0, 0, 1, 0, 2}}, 5, 3);
    }

    @Test
    public void solvesForTheIndependentVariables() {
        LinearSystem s = system();
        assertFalse(s.inconsistent);
        assertEquals(2, s.nIndep);
        // Pivots land on x0, x1 and x3, so x2 is left free; x4 has zero coefficients everywhere
        // and is free as well.
        assertArrayEquals(new int[]{2, 4}, new int[]{s.indep[0], s.indep[1]});
        assertArrayEquals(new boolean[]{false, false, true, false, true}, s.indepFlags);
        assertArrayEquals(new double[]{3, 3, 0, 2, 0}, s.solution[0], 0);
        // From x0 = x1 and x0 + x1 + x2 = 6: x0 = x1 = 3 - 0.5 x2, giving -0.5 per unit of x2.
        assertArrayEquals(new double[]{-0.5, -0.5, 1, 0, 0}, s.solution[1], 0);
        assertArrayEquals(new double[]{0, 0, 0, 0, 1}, s.solution[2], 0);
        // x3 is fixed by its own equation and can never be independent, while x4 appears in no
        // equation and can never be dependent.
        assertArrayEquals(new boolean[]{false, false, false, true, false}, s.mustBeDependent);
        assertArrayEquals(new boolean[]{false, false, false, false, true}, s.mustBeIndependent);

        assertTrue(new LinearSystem(new double[][]{{1, 1, 2}, {1, 1, 3}}, 2, 2).inconsistent);
    }

    @Test
    public void setIndependentReexpressesTheSolution() {
        LinearSystem s = system();
        boolean[] x0 = {true, false, false, false, false};
        // Check mode answers without changing the system.
        assertTrue(s.setOrCheckIndependent(x0, false));
        assertArrayEquals(new boolean[]{false, false, true, false, true}, s.indepFlags);
        assertArrayEquals(new double[]{-0.5, -0.5, 1, 0, 0}, s.solution[1], 0);

        // Solving x0 = 3 - 0.5 x2 for x2 gives x2 = 6 - 2 x0, and x1 = x0, so the rows become
        // {0,0,6,2,0} and {1,1,-2,0,0}.
        assertTrue(s.setIndependent(x0));
        assertArrayEquals(new int[]{0, 4}, new int[]{s.indep[0], s.indep[1]});
        assertArrayEquals(new boolean[]{true, false, false, false, true}, s.indepFlags);
        // The re-expressed rows come from floating-point elimination, hence the small tolerance.
        assertArrayEquals(new double[]{0, 0, 6, 2, 0}, s.solution[0], 1e-12);
        assertArrayEquals(new double[]{1, 1, -2, 0, 0}, s.solution[1], 1e-12);
        assertArrayEquals(new double[]{0, 0, 0, 0, 1}, s.solution[2], 1e-12);
    }

    @Test
    public void setIndependentRefusesWhatCannotBe() {
        LinearSystem s = system();
        // x3 is fixed
        assertFalse(s.setIndependent(new boolean[]{false, false, false, true, false}));
        // three asked, two independent
        assertFalse(s.setIndependent(new boolean[]{true, true, false, false, true}));
        // x0 = x1, so not both
        assertFalse(s.setIndependent(new boolean[]{true, true, false, false, false}));
        // None of the refused requests changed the system: x2 and x4 are still the independent
        // pair.
        assertArrayEquals(new boolean[]{false, false, true, false, true}, s.indepFlags);
    }

    @Test
    public void mergesSharedSideBySideAndMapped() {
        LinearSystem s1 = new LinearSystem(new double[][]{{1, -1, 0}}, 2, 1); // x0 = x1
        LinearSystem s2 = new LinearSystem(new double[][]{{1, 0, 2}}, 2, 1);  // x0 = 2
        LinearSystem[] both = {s1, s2};

        // Shared mode puts both systems over the same two variables: x0 = x1 and x0 = 2 leave
        // nothing free and give x0 = x1 = 2.
        LinearSystem shared = LinearSystem.mergeSystems(both, 2, true, null);
        assertEquals(0, shared.nIndep);
        assertArrayEquals(new double[]{2, 2}, shared.solution[0], 0);

        // Side by side, s2's variables follow s1's as numbers 2 and 3, and each row widens to four
        // coefficients plus the right-hand side.
        LinearSystem side = LinearSystem.mergeSystems(both, 2, false, null);
        assertEquals(4, side.nVar);
        assertArrayEquals(new double[]{1, -1, 0, 0, 0}, side.a[0], 0);
        assertArrayEquals(new double[]{0, 0, 1, 0, 2}, side.a[1], 0);

        // s1's variables go to 3 and 0, s2's to 2 and 1
        LinearSystem mapped = LinearSystem.mergeSystems(both, 2, false, new int[]{3, 0, 2, 1});
        // s1's x0 = x1 now ties merged variables 3 and 0, shown here as x0 - x3 = 0.
        assertArrayEquals(new double[]{1, 0, 0, -1, 0}, mapped.a[0], 0);
        assertArrayEquals(new double[]{0, 0, 1, 0, 2}, mapped.a[1], 0);

        // Merging one system that has no equations gives null.
        assertNull(LinearSystem.mergeSystems(new LinearSystem[]{new LinearSystem(null, 2, 0)}, 1, false, null));
    }

    @Test
    public void removeVariablesKeepsTheSystemOverTheRest() {
        // x0 + x1 + x2 = 6, x0 - x1 = 0
        LinearSystem s = new LinearSystem(new double[][]{{1, 1, 1, 6}, {1, -1, 0, 0}}, 3, 2);
        // Substituting x0 = x1 gives 2 x1 + x2 = 6; halved and written over the remaining x1 and
        // x2, this is the row {1, 0.5, 3}.
        LinearSystem r = s.removeVariables(new boolean[]{true, false, false});
        assertEquals(2, r.nVar);
        assertEquals(1, r.nEq);
        assertArrayEquals(new double[]{1, 0.5, 3}, r.a[0], 0);

        // Once x0 and x1 are removed, nothing constrains x2 alone, and the call returns null;
        // removing every variable also gives null.
        assertNull(s.removeVariables(new boolean[]{true, true, false}));
        assertNull(s.removeVariables(new boolean[]{true, true, true}));
    }
}
