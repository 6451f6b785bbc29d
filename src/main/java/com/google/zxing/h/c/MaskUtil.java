/*
 * Scores a QR code matrix under four mask penalty rules and tells whether a mask pattern applies
 * to a given module. Each rule reads the matrix's byte array, where 1 is a dark module, and
 * returns a penalty scaled by one of the N weights; the four scores can be summed to compare
 * masks.
 */
package com.google.zxing.h.c;

import com.google.zxing.qrcode.encoder.ByteMatrix;

final class MaskUtil
{
    /**
     * Weights for rules one to four: N1 per long run, N2 per 2x2 block, N3 per finder-like
     * pattern, N4 per 5-percent step away from half dark.
     */
    private static final int N1 = 3;
    private static final int N2 = 3;
    private static final int N3 = 40;
    private static final int N4 = 10;

    private MaskUtil() {
    }
    
    // penalty for runs of five or more modules of one colour, in rows and in columns
    static int applyMaskPenaltyRule1(final ByteMatrix matrix) {
        // Rows and columns are scored separately and added, so a run counts in each direction it
        // lies in.
        return applyMaskPenaltyRule1Internal(matrix, true) + applyMaskPenaltyRule1Internal(matrix, false);
    }
    
    // penalty for each 2x2 block of one colour
    static int applyMaskPenaltyRule2(final ByteMatrix matrix) {
        final byte[][] array = matrix.getArray();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int count = 0;
        // Stops one short of each edge so x+1 and y+1 stay in range; overlapping blocks each
        // count, so a 3x3 one-colour area gives 4 blocks, 12 points.
        for (int y = 0; y < height - 1; ++y) {
            for (int x = 0; x < width - 1; ++x) {
                final byte value = array[y][x];
                if (value == array[y][x + 1] && value == array[y + 1][x] && value == array[y + 1][x + 1]) {
                    ++count;
                }
            }
        }
        return N2 * count;
    }
    
    // penalty for 1:1:3:1:1 patterns with four light modules on either side
    static int applyMaskPenaltyRule3(final ByteMatrix matrix) {
        final byte[][] array = matrix.getArray();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int count = 0;
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                final byte[] row = array[y];
                // The pattern must fit in the row (x + 6 < width), and the four modules before or
                // after it must hold no dark module; positions outside the matrix count as light.
                if (x + 6 < width && row[x] == 1 && row[x + 1] == 0 && row[x + 2] == 1 && row[x + 3] == 1 && row[x + 4] == 1 && row[x + 5] == 0 && row[x + 6] == 1 && (isWhiteHorizontal(row, x - 4, x) || isWhiteHorizontal(row, x + 7, x + 11))) {
                    ++count;
                }
                // The same test down the column, so one pattern can score in both directions, 40
                // each.
                if (y + 6 < height && array[y][x] == 1 && array[y + 1][x] == 0 && array[y + 2][x] == 1 && array[y + 3][x] == 1 && array[y + 4][x] == 1 && array[y + 5][x] == 0 && array[y + 6][x] == 1 && (isWhiteVertical(array, x, y - 4, y) || isWhiteVertical(array, x, y + 7, y + 11))) {
                    ++count;
                }
            }
        }
        return N3 * count;
    }
    
    // true if no dark module lies in row[from, to)
    private static boolean isWhiteHorizontal(final byte[] row, int from, final int to) {
        for (; from < to; ++from) {
            // Indices before 0 or past the end are skipped, so the area beyond the border counts
            // as light.
            if (from >= 0 && from < row.length && row[from] == 1) {
                return false;
            }
        }
        return true;
    }
    
    // true if no dark module lies in the given column between rows from (inclusive) and to (exclusive)
    private static boolean isWhiteVertical(final byte[][] array, final int column, int from, final int to) {
        for (; from < to; ++from) {
            if (from >= 0 && from < array.length && array[from][column] == 1) {
                return false;
            }
        }
        return true;
    }
    
    // penalty for the deviation of the share of dark modules from one half
    static int applyMaskPenaltyRule4(final ByteMatrix matrix) {
        final byte[][] array = matrix.getArray();
        final int width = matrix.getWidth();
        final int height = matrix.getHeight();
        int dark = 0;
        for (int y = 0; y < height; ++y) {
            final byte[] row = array[y];
            for (int x = 0; x < width; ++x) {
                if (row[x] == 1) {
                    ++dark;
                }
            }
        }
        final int total = matrix.getHeight() * matrix.getWidth();
        // Integer division rounds down: with 100 modules and 58 dark, |116 - 100| * 10 / 100 = 1,
        // times 10 gives 10; 55 dark also gives 10, 54 gives 0.
        return Math.abs(dark * 2 - total) * 10 / total * N4;
    }
    
    // whether the given mask pattern applies to the module at (x, y)
    static boolean getDataMaskBit(final int pattern, final int x, final int y) {
        int result = 0;
        // A result of 0 means the mask applies; patterns outside 0 to 7 throw. Since & binds
        // looser than +, y + x & 0x1 means (y + x) & 1.
        switch (pattern) {
            default: {
                throw new IllegalArgumentException("Invalid mask pattern: " + pattern);
            }
            case 0: {
                // Applies where x + y is even, as at (0,0) and (1,1).
                result = (y + x & 0x1);
                break;
            }
            case 1: {
                result = (y & 0x1);
                break;
            }
            case 2: {
                result = x % 3;
                break;
            }
            case 3: {
                result = (y + x) % 3;
                break;
            }
            case 4: {
                // At x = 3, y = 0: 0 + 1 = 1, so the mask does not apply.
                result = ((y >>> 1) + x / 3 & 0x1);
                break;
            }
            case 5: {
                final int product = y * x;
                // Zero only when the product is even and a multiple of 3, that is a multiple of 6
                // or 0; at x = 2, y = 3 it gives 0 + 0, so it applies.
                result = (product & 0x1) + product % 3;
                break;
            }
            case 6: {
                final int product = y * x;
                // At x = 1, y = 1: 1 + 1 = 2, and 2 & 1 = 0, so it applies.
                result = ((product & 0x1) + product % 3 & 0x1);
                break;
            }
            case 7: {
                // At x = 1, y = 2: 2 % 3 = 2 plus (3 & 1) = 1 gives 3, and 3 & 1 = 1, so it does
                // not apply.
                result = (y * x % 3 + (y + x & 0x1) & 0x1);
                break;
            }
        }
        return result == 0;
    }
    
    /**
     * With horizontal set, lines are the getHeight() rows scanned along getWidth(). Otherwise
     * columns are scanned.
     */
    private static int applyMaskPenaltyRule1Internal(final ByteMatrix matrix, final boolean horizontal) {
        final int outer = horizontal ? matrix.getHeight() : matrix.getWidth();
        final int inner = horizontal ? matrix.getWidth() : matrix.getHeight();
        final byte[][] array = matrix.getArray();
        // previous starts at -1, which no module holds; it carries over between lines, but
        // runLength restarts at 0, so a first module matching it still counts as a run of one.
        byte previous = -1;
        int penalty = 0;
        for (int i = 0; i < outer; ++i) {
            int runLength = 0;
            for (int j = 0; j < inner; ++j) {
                final byte value = horizontal ? array[i][j] : array[j][i];
                if (value == previous) {
                    ++runLength;
                }
                else {
                    if (runLength >= 5) {
                        // A run of 5 adds 3 and each further module adds 1; a run of 7 adds 7 - 5
                        // + 3 = 5.
                        penalty += runLength - 5 + N1;
                    }
                    runLength = 1;
                    previous = value;
                }
            }
            // Scores a run that reaches the end of the line, which the else branch above never
            // sees.
            if (runLength >= 5) {
                penalty += runLength - 5 + N1;
            }
        }
        return penalty;
    }
}
