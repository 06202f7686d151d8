package egan.maths;

public class LinearAlgebra {
   // Reduces a set of linear equations, with RHS, to reduced row echelon form.
   // The equations are specified as a matrix: each row is a single equation.
   // For instance (2x + y + z = 1, x + 3y + 2z = 0) is specified by
   // [[2 1 1 1], [1 3 2 0]]
   //
   // Returns the number of independent equations.
   // The RHS of each equation stays in the *last column* of the
   // matrix; it takes part in pivoting like any other column, so a pivot
   // on it marks a contradiction. The pivot equations are permuted so they
   // are listed first.
   //
   // For each column c, pivoted[c] is the row pivoted on that column,
   // or -1 if there is none.
   //
   // Each pivot row is normalized so the pivot value is 1.
   public static int reduceMat(double[][] a, int[] pivoted)
   {
      int nEq = a.length;
      int nVar = a[0].length;
      double[] tmpv;
      int lastpiv, r, c, piv = 0, i, v;
      double f, p;
      
      // Gaussian elimination
      for (v = 0; v < nVar; v++)
         pivoted[v] = -1;
      
      for (lastpiv = -1,r = 0; r < nEq; r++) {
         for (c = 0; c < nVar; c++) {
            // The first row at or below r with a nonzero entry in column c becomes the pivot;
            // exact zero tests mean tiny round-off values still count as nonzero.
            for (piv = r; piv < nEq && a[piv][c] == 0; piv++)
               ;
            if (piv != nEq) break;
         }
         // No nonzero entry remains in rows r and below, so the remaining rows are all zero and
         // elimination stops.
         if (c == nVar) break;
         if (piv != r) {
            // Swap 'piv' and 'r' equations
            tmpv = a[piv]; a[piv] = a[r]; a[r] = tmpv;
         }

         pivoted[c] = r;
         // Since r only increases, lastpiv ends as the last pivot row, so lastpiv+1 is the number
         // of pivot rows.
         if (r > lastpiv) lastpiv = r;

         // Normalize pivot row and subtract from all others so column 'c' == 0
         p = a[r][c];
         // Set exactly rather than divided, so the pivot is an exact 1 that the back-substitution
         // scan can find.
         a[r][c] = 1.0;

         for (i = c+1; i < nVar; i++)
            a[r][i] /= p;
         for (i = r+1; i < nEq; i++) {
            f = a[i][c];
            if (f != 0) {
               a[i][c] = 0.0;
               for (v = c+1; v < nVar; v++)
                  a[i][v] -= f * a[r][v];
            }
         }
      }
   
      
   // Now, the matrix is in row echelon form:
   //     each pivot row starts with a 1 in its pivot column
   //     (the row for each pivot column is indicated in "pivoted")
   // Eliminate each pivot column from the rows above it.
       
      for (r = nEq-1; r > 0; r--) {
         // The first entry equal to exactly 1 is taken as the pivot; this relies on entries left
         // of the pivot being exactly 0 after elimination.
         for (c = 0; c < nVar && a[r][c] != 1; c++)
            ;
         if (c == nVar)
            continue;
         for (i = 0; i < r; i++) {
            f = a[i][c];
            if (f == 0) continue;
            a[i][c] = 0.0;
            for (v = c+1; v < nVar; v++)
               a[i][v] -= f * a[r][v];
         }
      }

      // Returns 0 when the matrix is all zero.
      return lastpiv+1;
   }
}
