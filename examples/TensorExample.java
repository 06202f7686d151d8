import egan.maths.LinearSystem;
import egan.maths.Tensor;
import java.util.Arrays;

/**
 * A caller of the library: solves a small linear system, takes a matrix
 * product, contracts with a constraint and contracts a chain of tensors in stages.
 */
public class TensorExample {

    public static void main(String[] args) {
        // x0 + x1 + x2 = 6 and x0 - x1 = 0
        LinearSystem system = new LinearSystem(new double[][]{{1, 1, 1, 6}, {1, -1, 0, 0}}, 3, 2);
        // Expected to print x2 alone: the reduction pivots on x0 and x1, leaving x2 free.
        System.out.println("independent variables: " + Arrays.toString(Arrays.copyOf(system.indep, system.nIndep)));
        // Row 0 is the particular solution {3, 3, 0}; row 1, {-0.5, -0.5, 1}, is the change per
        // unit of x2.
        System.out.println("solution rows: " + Arrays.deepToString(system.solution));

        // A real 2x2 matrix times a complex vector {1+i, 2i}
        Tensor a = new Tensor(new double[][]{{1, 2}, {3, 4}}, 2, new int[]{2, 2}, false);
        Tensor z = new Tensor(new double[][]{{1, 1}, {0, 2}}, 1, new int[]{2}, true);
        // Real times complex gives a complex result: {1+5i, 3+11i}.
        Tensor az = a.matrixProduct(z);
        System.out.println("A z = " + Arrays.toString(az.complexPair(new int[]{0}))
                + ", " + Arrays.toString(az.complexPair(new int[]{1})));

        // Contract A's second index with the basis vector e1: the column A[i][1]
        Tensor column = a.matrixProduct(Tensor.basisTensor(1, new int[]{2}, new int[]{1}));
        // Prints the column A[i][1]: 2.0 and 4.0.
        System.out.println("A e1 = " + column.realPart(new int[]{0}) + ", " + column.realPart(new int[]{1}));

        // The trace of A, as A contracted with the constraint i = j
        Tensor delta = new Tensor(1.0, 2, new int[]{2, 2}, false, 0, null,
                new LinearSystem(new double[][]{{1, -1, 0}}, 2, 1));
        // Indices 0 and 1 are A's, 2 and 3 delta's; pairing each with its twin sums A[i][i], 1 + 4
        // = 5.
        Tensor trace = new Tensor(new Tensor[]{a, delta}, 2).contract(new int[][]{{0, 2}, {1, 3}}, 2);
        System.out.println("trace A = " + trace.realPart(new int[0]));

        // The chain A A A, contracted in stages
        int[][][] edges = {{{0, 1}, {1, 0}}, {{1, 1}, {2, 0}}};
        // Each edge joins a factor's index to another's; A^2 is {{7, 10}, {15, 22}}, so A^3 is
        // {{37, 54}, {81, 118}}.
        Tensor cube = Tensor.stagedContraction(new Tensor[]{a, a, a}, 3, edges, 2, 0);
        System.out.println("A^3 = [[" + cube.realPart(new int[]{0, 0}) + ", " + cube.realPart(new int[]{0, 1})
                + "], [" + cube.realPart(new int[]{1, 0}) + ", " + cube.realPart(new int[]{1, 1}) + "]]");
    }
}
