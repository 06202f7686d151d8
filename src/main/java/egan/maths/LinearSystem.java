package egan.maths;

public class LinearSystem
{
   public int nVar;					// # variables
   public int nEq;						// # pivot equations
   public double[][] a;				// Reduced rref equation system: [nEq][nVar + 1]
   public boolean inconsistent;		// Equation system is contradictory => no solution
   public int	nIndep;					// # independent variables
   public int[] indep;					// Indices of independent variables
   public boolean[] indepFlags;		// Independent variable flags
   public double[][] solution;			// Solution for variable i is: solution[0][i] + sum_j solution[1+j][i]*x[indep[j]]
   public boolean[] mustBeDependent;	// For each var, is it forced to be dependent?

   public LinearSystem(double[][] eqs, int nVars, int nEqs)
   {
      nVar = nVars;
      nEq = nEqs;
      // With no equations, a, solution and the flag arrays stay null.
      if (nEq == 0) return;

      // Copy equations
      a = new double[nEq][nVar+1];
      for (int r = 0; r < nEq; r++)
         for (int v = 0; v <= nVar; v++)
            a[r][v] = eqs[r][v];

      // rref equation set
      int[] pivots = new int[nVar+1];
      // nEq shrinks to the number of pivot rows; zero rows after them are ignored.
      nEq = LinearAlgebra.reduceMat(a, pivots);
      // A pivot in the RHS column means a row reads 0 = nonzero.
      inconsistent = (pivots[nVar] != -1);
      if (inconsistent) return;

      // Variables without a pivot are independent
      
      nIndep = 0;
      indep = new int[nVar];
      indepFlags = new boolean[nVar];
      mustBeDependent = new boolean[nVar];
      mustBeIndependent = new boolean[nVar];
      double[] eq;
      int r, v, i;
      for (v = 0; v < nVar; v++) {
         r = pivots[v];
         // Assignment inside the test: records the flag and branches on it.
         if (indepFlags[v] = r == -1) {
            // For independent variables:
            indep[nIndep++] = v;
           
            // Determine if it must be independent (appears in no equation)
            for (i = 0; i < nEq && a[i][v] == 0; i++)
               ;
            // A free variable with all-zero coefficients can never be solved for.
            mustBeIndependent[v] = i == nEq;
         } else {
            // For dependent variables:
            eq = a[r];

            // Determine if it must be dependent [couldn't be included in any indep system]
            for (i = v+1; i < nVar && eq[i] == 0; i++)
               ;
            // A pivot row with no later nonzero coefficient fixes this variable to a constant, so
            // it cannot be chosen as independent.
            mustBeDependent[v] = i == nVar;
         }
      }

      // Express each variable in terms of the independent ones
      solution = new double[1+nIndep][nVar];
      int r1 = 1;
      for (v = 0; v < nVar; v++) {
         if (indepFlags[v]) {
            // Example: with indep = [1, 3], variable 3 gets 1.0 in solution[2] and 0 elsewhere.
            solution[r1++][v] = 1.0;
         } else {
            eq = a[pivots[v]];
            // Pivot rows are normalized, so x[v] = RHS - sum of coefficient * independent value.
            solution[0][v] = eq[nVar]; // RHS
            for (i = 0; i < nIndep; i++)
               solution[1+i][v] = -eq[indep[i]];
         }
      }
   }

   
   
// Make the flagged variables independent
// Return false if that is not possible
   public boolean setIndependent(boolean[] iv)
   { return setOrCheckIndependent(iv, true); }

   
// If set: set or augment the indep system (indep is the FULL set of indep variables)
// If !set: check if we can augment the indep system (indep is the FULL set of indep variables)
   public boolean setOrCheckIndependent(boolean[] iv, boolean set)
   {
      if (inconsistent) return false;
     
      int v, i;
      int[] newIndices = new int[nVar];
      int nNew = 0;
      int nIV = 0;
      
      // Determine # new independent variables
      // Check for contradictions: when iv says independent, that it cannot be
      for (v = 0; v < nVar; v++) {
         if (iv[v]) {
            if (mustBeDependent[v]) {
               return false;
            }
            newIndices[nIV++] = v;
            if (!indepFlags[v]) nNew++;
         }
      }
      // Every requested variable is already independent, so nothing changes.
      if (nNew == 0) return true;
      if (nIV > nIndep) { // more requested than available
         return false;
      }

      
      // Permute all variables so the requested independent ones come first,
      // the remaining variables follow in order
      int vSolved;
      // Positions 0..nIV-1 of newIndices hold the requested variables, so a pivot on column i <
      // nIV means requested variable i is independent.
      for (vSolved = nIV, v = 0; v < nVar; v++)
         if (!iv[v]) newIndices[vSolved++] = v;

      
      // Build a new equation system for old dep vars
      // wrt new independent vars
      double[][] a = new double[nIndep][nVar + nIndep];
      double[] eq;
      double f;
      double[] x;
      for (i = 0; i < nIndep; i++) {
         eq = a[i]; // new eq
        
         // Coefficients of the i-th independent variable in the current solution
         x = solution[1+i];

         // In permuted variable order
         for (v = 0; v < nVar; v++)
            eq[v] = x[newIndices[v]];
         
         // Identity block records the row combinations
         eq[nVar + i] = 1.0;
      }

      // rref system
      int[] pivots = new int[nVar + nIndep];
      // Fewer than nIndep pivot rows means the basis vectors are dependent, so the basis cannot be
      // rebuilt.
      if (LinearAlgebra.reduceMat(a, pivots) != nIndep) {
         return false;
      }

      // New variables now indep?
      for (i = 0; i < nIV; i++) {
         // Each requested variable must take its own pivot, in order, to stay independent.
         if (pivots[i] != i) {
            return false;
         }
      }

      // In check mode the object is left unchanged.
      if (!set) return true;
      
      // New independents: the variables pivoted in the reduced system
      indepFlags = new boolean[nVar];
      int[] tmpi = new int[nVar]; // variable -> pivot row in the reduced system

      // New indeps
      for (v = 0; v < nVar; v++) {
         if (pivots[v] >= 0) {
            indepFlags[newIndices[v]] = true;
            tmpi[newIndices[v]] = pivots[v];
         }
      }

      int[] oldIndex = new int[nIndep]; // pivot row for each independent variable
      // indep is rebuilt in ascending variable order with the same count nIndep.
      for (i = 0, v = 0; v < nVar; v++) {
         if (indepFlags[v]) {
            oldIndex[i] = tmpi[v];
            indep[i++] = v;
         }
      }

      
      // Combine with dep vars
      double[][] newSolution = new double[1+nIndep][nVar];
      for (i = 0; i < nIndep; i++) {
         eq = newSolution[1+i];
         x = a[oldIndex[i]]; // pivot row for this independent variable
         for (v = 0; v < nVar; v++) {
            // The identity block of the pivot row gives the weights of the old basis vectors that
            // form the new one.
            for (f = 0, vSolved = 0; vSolved < nIndep; vSolved++)
               f += x[nVar + vSolved]*solution[1+vSolved][v];
            eq[v] = f;
         }
      }

      // Constant part of the solution
      double[] dep = newSolution[0];
      x = solution[0];
      for (v = 0; v < nVar; v++) {
         f = x[v];
         for (i = 0; i < nIndep; i++)
            f -= x[indep[i]]*newSolution[1+i][v];
         dep[v] = f;
      }
      solution = newSolution;
      return true;
   }

// Merge & reduce systems
   public static LinearSystem mergeSystems(LinearSystem[] systems, int nSystems, boolean sharedVars, int[] varMap1)
   {
      int nEq = 0;
      int nVar = 0;

      for (int iSys = 0; iSys < nSystems; iSys++) {
         LinearSystem sys = systems[iSys];
         nEq += sys.nEq;
         // With shared variables, every system indexes the same variables from 0; otherwise they
         // are laid side by side.
         if (sharedVars)
            nVar = Math.max(nVar, sys.nVar);
         else
            nVar += sys.nVar;
      }

      // No equations at all yields null rather than an empty system.
      if (nEq == 0) return null;

      double[][] dep = new double[nEq][nVar+1];
      int iDep = 0;
      int varBase = 0;
      for (int iSys = 0; iSys < nSystems; iSys++) {
         LinearSystem sys = systems[iSys];
         int nEq1 = sys.nEq;
         int nVar1 = sys.nVar;
         double[][] sdep = sys.a;
         for (int r = 0; r < nEq1; r++) {
            double[] seq = sdep[r];
            double[] deq = dep[iDep+r];
            for (int v1 = 0; v1 < nVar1; v1++)
               deq[varMap1 == null? varBase + v1 : varMap1[varBase+v1]] = seq[v1];
            // The RHS always goes to the last column of the merged system.
            deq[nVar] = seq[nVar1]; // RHS
         }
         
         if (!sharedVars) varBase += nVar1;
         iDep += nEq1;
      }

      return new LinearSystem(dep, nVar, nEq);
   }

   public boolean[] mustBeIndependent; // For each var, is it forced to be independent?

// Return the system over the remaining variables when these vars are eliminated
   public LinearSystem removeVariables(boolean[] rVar)
   {
      int p, c;

      // Clear "rVar": pivot on each
      boolean[] pivoted = new boolean[nEq];
      int nEq1 = nEq;
      int nVar1 = nVar;
      double[][] pE = new double[nEq][nVar+1];
      int r;
      double v;
      int iPivot;
      double piv;
      for (r = 0; r < nEq; r++)
         for (c = 0; c <= nVar; c++) pE[r][c] = a[r][c];
      for (c = 0; c < nVar; c++) {
         if (!rVar[c]) continue;
         nVar1--;
         // Find pivot clause for 'c' var
         for (r = 0; r < nEq; r++)
            if (!pivoted[r] && pE[r][c] != 0) break;
         // A removed variable that occurs in no remaining row needs no elimination.
         if (r == nEq) continue;

         iPivot = r;
         pivoted[iPivot] = true;
         nEq1--;
         piv = pE[iPivot][c];
         // Substitute for pivot
         for (r = r+1; r < nEq; r++) {
            if (pivoted[r] || pE[r][c] == 0) continue;
            v = pE[r][c]/piv;
            for (p = 0; p <= nVar; p++)
               pE[r][p] -= v*pE[iPivot][p];
         }
      }

      // Returns null when no variables or no equations remain.
      if (nVar1 == 0 || nEq1 == 0) return null;

      // Compact result system
      double[][] a1 = new double[nEq1][nVar1+1];
      int r1 = 0;
      for (r = 0; r < nEq; r++) {
         if (pivoted[r]) continue;
         double[] seq = pE[r];
         double[] deq = a1[r1++];
         int v1 = 0;
         for (c = 0; c <= nVar; c++) {
            // The RHS column, c == nVar, is always kept.
            if (c < nVar && rVar[c]) continue;
            deq[v1++] = seq[c];
         }
      }
      return new LinearSystem(a1, nVar1, nEq1);
   }
}
