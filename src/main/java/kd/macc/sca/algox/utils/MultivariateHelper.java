package kd.macc.sca.algox.utils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;

/**
 * Linear equation systems in BigDecimal.
 */
public final class MultivariateHelper {

    /** Scale of the answers; the elimination itself keeps every digit (divisions to 34 significant digits). */
    private static final int SCALE = 10;

    private MultivariateHelper() {
    }

    /**
     * Solves coef * x = constants for a square system by Gaussian elimination with partial pivoting; the
     * arguments are left unchanged. A singular system throws IllegalArgumentException.
     */
    public static BigDecimal[] resolve(BigDecimal[][] coef, BigDecimal[] constants) {
        int n = constants.length;
        BigDecimal[][] a = new BigDecimal[n][n + 1];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                a[i][j] = BigDecimalUtils.getBigDecimalOrZero(coef[i][j]);
            }
            a[i][n] = BigDecimalUtils.getBigDecimalOrZero(constants[i]);
        }
        for (int col = 0; col < n; col++) {
            int pivot = col;
            for (int row = col + 1; row < n; row++) {
                if (a[row][col].abs().compareTo(a[pivot][col].abs()) > 0) {
                    pivot = row;
                }
            }
            if (a[pivot][col].signum() == 0) {
                throw new IllegalArgumentException("singular equation system");
            }
            BigDecimal[] tmp = a[col];
            a[col] = a[pivot];
            a[pivot] = tmp;
            for (int row = col + 1; row < n; row++) {
                BigDecimal factor = a[row][col].divide(a[col][col], MathContext.DECIMAL128);
                for (int j = col; j <= n; j++) {
                    a[row][j] = a[row][j].subtract(factor.multiply(a[col][j]));
                }
            }
        }
        BigDecimal[] x = new BigDecimal[n];
        for (int i = n - 1; i >= 0; i--) {
            BigDecimal sum = a[i][n];
            for (int j = i + 1; j < n; j++) {
                sum = sum.subtract(a[i][j].multiply(x[j]));
            }
            x[i] = sum.divide(a[i][i], MathContext.DECIMAL128);
        }
        for (int i = 0; i < n; i++) {
            x[i] = x[i].setScale(SCALE, RoundingMode.HALF_UP);
        }
        return x;
    }
}
