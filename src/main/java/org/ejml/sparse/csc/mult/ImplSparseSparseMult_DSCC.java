package org.ejml.sparse.csc.mult;

import org.ejml.data.DMatrixRMaj;
import org.ejml.data.DMatrixSparseCSC;
import org.ejml.sparse.csc.misc.ImplCommonOps_DSCC;

/**
 * Sparse products whose output columns are built by scattering scaled columns of A into a dense
 * work array.
 */
public class ImplSparseSparseMult_DSCC
{
    /**
     * C = A*B
     *
     * @param a Left matrix
     * @param b Right matrix
     * @param c Output matrix
     * @param workG Work array used to mark which rows of C already hold a value in the current column
     * @param workH Work array used to accumulate the values of the current column
     */
    public static void mult(DMatrixSparseCSC a, DMatrixSparseCSC b, DMatrixSparseCSC c,
                            int workG[] , double workH[] )
    {
        final double []work = ImplCommonOps_DSCC.checkDeclare(a.numRows,workH);
        // Marks in gw are compared against colC+1, so every entry must start below 1 for the first
        // column to see rows as new.
        final int []gw = ImplCommonOps_DSCC.checkDeclare(a.numRows,workG,true);

        // Rows are appended in the order they are first hit, not sorted.
        c.indicesSorted = false;
        c.nz_length = 0;

        int idxB0 = b.col_idx[0];

        // C(:,j) = sum_k B(k,j)*A(:,k)
        for (int col = 1; col <= b.numCols; col++) {
            int j = col-1;

            // range of elements in the column of B being processed
            int idxB1 = b.col_idx[col];

            // Column col-1 starts at the current end of C. If that column of B is empty, it stays
            // empty because the start and end match.
            c.col_idx[col] = c.nz_length;

            if( idxB0 == idxB1 )
                continue;

            for (; idxB0 < idxB1; idxB0++) {
                multAddColA(a, b.nz_rows[idxB0], b.nz_values[idxB0], c, j, work, gw);
            }

            // copy the accumulated values into the new column of C
            for (int idxC = c.col_idx[j]; idxC < c.col_idx[j+1]; idxC++) {
                // work holds valid sums only for rows marked in this column, which are exactly the
                // rows listed in this range.
                c.nz_values[idxC] = work[c.nz_rows[idxC]];
            }
            idxB0 = idxB1;
        }
    }

    /**
     * c += a(:,i)*b
     *
     * @param a (input) Matrix
     * @param colA (input) Column in 'a' that is to be added
     * @param b (input) scale factor applied to colA
     * @param c (output) matrix that the scaled column is added to
     * @param colC (input) Column in 'c' that the results are written to
     * @param work (input/output) A work array with at least a.numRows elements in it
     * @param gw (input/output) An array used to indicate if an element has been modified or not during the operation.
     */
    public static void multAddColA( DMatrixSparseCSC a , int colA , double b , DMatrixSparseCSC c , int colC  , double work[] , int gw[] )
    {
        // Marks rise with each column (column 0 uses 1, column 1 uses 2), so rows marked for
        // earlier columns count as unset without clearing gw.
        int mark = colC+1;

        // c(:,colC) += a(:,colA)*b
        for (int indexA = a.col_idx[colA]; indexA < a.col_idx[colA+1]; indexA++) {
            int rowA = a.nz_rows[indexA];

            if( gw[rowA] < mark ) {
                gw[rowA] = mark;

                if( c.nz_length >= c.nz_rows.length) {
                    // The +1 lets growth start from zero capacity: 0 grows to 1, then 3, then 7.
                    c.growMaxLength(c.nz_length * 2 + 1, true);
                }
                c.nz_rows[ c.nz_length++ ] = rowA;
                // The end of column colC is moved after every append, so col_idx[colC+1] is
                // already correct when the caller copies values.
                c.col_idx[mark] = c.nz_length;

                // The first hit overwrites, so values left from earlier columns are never summed
                // in.
                work[rowA] = a.nz_values[indexA] * b;
            } else {
                work[rowA] += a.nz_values[indexA] * b;
            }
        }
    }

    /**
     * Performs C = A*B.
     */
    public static void mult(DMatrixSparseCSC A , DMatrixRMaj B , DMatrixRMaj C )
    {
        // Results are accumulated with +=, so C must start at zero.
        C.zero();

        for (int colA = 0; colA < A.numCols; colA++) {
            for (int i = A.col_idx[colA]; i < A.col_idx[colA+1]; i++) {
                // C(rowA,:) += A(rowA,colA)*B(colA,:)
                int rowA = A.nz_rows[i];
                double valA = A.nz_values[i];
                // Row-major offsets. For example, rowA=2 with 4 columns starts at index 8.
                int c = rowA*C.numCols;
                int b = colA*B.numCols;
                for (int k = 0; k < B.numCols; k++) {
                    C.data[c++] += valA*B.data[b++];
                }
            }
        }
    }
}
