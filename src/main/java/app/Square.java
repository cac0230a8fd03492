/*
 * Names board squares: the file is the square's number mod 8 and the rank is the number divided by
 * 8.
 */
package app;

/**
 * Squares are numbered 0..63 rank by rank from White's side: a1 = 0, h1 = 7, a8 = 56, h8 = 63.
 */
public final class Square {

    private Square() {
    }

    /** The name of a square, "e4" for 28; "-" for a number outside the board. */
    public static String squareName(int square) {
        if (square < 0 || square > 63) {
            return "-";
        }
        // The leading "" makes the two chars join as text instead of adding up as ints; 28 gives
        // 'a' + 4 = 'e' and '1' + 3 = '4'.
        return "" + (char) ('a' + square % 8) + (char) ('1' + square / 8);
    }
}
