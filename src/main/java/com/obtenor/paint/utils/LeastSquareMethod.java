/*
 * The constructor builds the normal equations from the samples and solves them once, keeping only
 * the coefficients. fit and derivative evaluate that polynomial by Horner's rule. solve inverts it
 * in closed form up to degree two, and by Newton's method from the last sample above that. The
 * sample arrays are kept by reference, and solve reads the last x from them on each call, so later
 * changes to the caller's arrays move that starting point but not the fitted curve.
 */
package com.obtenor.paint.utils;

/**
 * Least-squares polynomial fit y = a0 + a1*x + ... + an*x^n over sample points. fit gives y for an
 * x, solve gives the x for a y that lies nearest to the last sample.
 */
public class LeastSquareMethod {

    private final double[] x;
    private final double[] y;
    /** Coefficients a0..an, lowest power first. */
    private final double[] coefficients;

    /**
     * The degree is lowered when there are too few points for it (n points fit degree n - 1 at
     * most).
     */
    public LeastSquareMethod(double[] x, double[] y, int degree) {
        // Only the common length of the two arrays is used; extra entries in the longer one are
        // ignored.
        int n = Math.min(x.length, y.length);
        this.x = x;
        this.y = y;
        // Example: 3 points with degree 5 give m = 2. With no points, m = max(0, -1) = 0, giving a
        // single coefficient that comes out 0.
        int m = Math.max(0, Math.min(degree, n - 1));
        this.coefficients = solveNormalEquations(x, y, n, m);
    }

    /**
     * Value of the fitted polynomial at v.
     */
    public double fit(double v) {
        double result = 0;
        // Horner's rule from the highest power down. For coefficients 1, 2, 3 and v = 2 it runs 3,
        // then 3*2+2 = 8, then 8*2+1 = 17, which equals 1 + 2*2 + 3*4.
        for (int i = coefficients.length - 1; i >= 0; i--) {
            result = result * v + coefficients[i];
        }
        return result;
    }

    /**
     * The x where the fitted polynomial equals v. Of several roots the one nearest the last sample
     * x is taken; with no real root, the x where the curve comes closest to v.
     */
    public double solve(double v) {
        int n = Math.min(x.length, y.length);
        double near = n > 0 ? x[n - 1] : 0;
        int degree = coefficients.length - 1;
        // A constant fit has no single x for a y, so the last sample x is returned.
        if (degree <= 0) {
            return near;
        }
        if (degree == 1) {
            double a1 = coefficients[1];
            return a1 == 0 ? near : (v - coefficients[0]) / a1;
        }
        if (degree == 2) {
            double a = coefficients[2];
            double b = coefficients[1];
            double c = coefficients[0] - v;
            if (a == 0) {
                return b == 0 ? near : -c / b;
            }
            // Discriminant of a*t^2 + b*t + c, with c already shifted by v.
            double d = b * b - 4 * a * c;
            if (d < 0) {
                // The vertex is where the curve comes closest.
                return -b / (2 * a);
            }
            double sq = Math.sqrt(d);
            double r1 = (-b + sq) / (2 * a);
            double r2 = (-b - sq) / (2 * a);
            // The root nearer the last sample wins: roots 1 and 5 with the last sample at 4 give
            // 5. A tie keeps r1.
            return Math.abs(r1 - near) <= Math.abs(r2 - near) ? r1 : r2;
        }
        // Higher degrees: Newton's method from the last sample.
        double t = near;
        for (int i = 0; i < 50; i++) {
            double f = fit(t) - v;
            double df = derivative(t);
            // A flat spot would divide by zero, so the iteration stops and returns the current t.
            if (df == 0) {
                break;
            }
            double next = t - f / df;
            // Converged when a step moves less than 1e-9. Otherwise, after 50 steps, the last
            // estimate is returned, which may not be a root.
            if (Math.abs(next - t) < 1e-9) {
                return next;
            }
            t = next;
        }
        return t;
    }

    private double derivative(double v) {
        double result = 0;
        // Horner's rule on i * a_i, the derivative's coefficients; it stops at i = 1 because the
        // constant term drops out.
        for (int i = coefficients.length - 1; i >= 1; i--) {
            result = result * v + i * coefficients[i];
        }
        return result;
    }

    private static double[] solveNormalEquations(double[] x, double[] y, int n, int m) {
        int size = m + 1;
        double[][] a = new double[size][size + 1];
        // sums of x^k for k = 0..2m
        double[] powerSums = new double[2 * m + 1];
        // Each sample adds 1, x, x^2, ..., x^(2m), so the matrix entry at row r, column c is the
        // sum of x^(r+c).
        for (int i = 0; i < n; i++) {
            double p = 1;
            for (int k = 0; k <= 2 * m; k++) {
                powerSums[k] += p;
                p *= x[i];
            }
        }
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size; c++) {
                a[r][c] = powerSums[r + c];
            }
            double s = 0;
            for (int i = 0; i < n; i++) {
                // Right-hand side of row r: the sum of y * x^r over the samples.
                s += y[i] * Math.pow(x[i], r);
            }
            a[r][size] = s;
        }
        // Gaussian elimination with partial pivoting.
        for (int col = 0; col < size; col++) {
            int pivot = col;
            for (int r = col + 1; r < size; r++) {
                if (Math.abs(a[r][col]) > Math.abs(a[pivot][col])) {
                    pivot = r;
                }
            }
            // Swapping in the row with the largest magnitude in this column keeps divisions away
            // from small pivots and limits rounding error.
            double[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            // A near-zero pivot means the column depends on the others, for instance when all x
            // are equal. It is skipped, and that coefficient later comes out 0.
            if (Math.abs(a[col][col]) < 1e-12) {
                continue;
            }
            // Every other row, above and below, is cleared, so the matrix ends diagonal and each
            // coefficient needs only one division.
            for (int r = 0; r < size; r++) {
                if (r == col) {
                    continue;
                }
                double f = a[r][col] / a[col][col];
                for (int c = col; c <= size; c++) {
                    a[r][c] -= f * a[col][c];
                }
            }
        }
        double[] result = new double[size];
        for (int i = 0; i < size; i++) {
            result[i] = Math.abs(a[i][i]) < 1e-12 ? 0 : a[i][size] / a[i][i];
        }
        return result;
    }
}
