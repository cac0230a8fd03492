/*
 * Pairs a move's char code with its SAN, check sign included, as the board wrote it. The static
 * helpers unpack any char in this encoding, so boards, games and readers share one format; the
 * instance getters apply them to the stored code.
 */
package app.move;

/**
 * A move made on a board. Moves are also encoded as a char: bits 0-5 the from square, bits 6-11
 * the to square, bits 12-14 the promotion piece (4 queen, 3 rook, 2 bishop, 1 knight, 0 none).
 * A char whose from and to squares are equal is no move.
 */
public class Move {

    private final char code;
    private final String san;

    public Move(char code, String san) {
        this.code = code;
        this.san = san;
    }

    public static int fromSquare(char move) {
        // & 63 keeps the low six bits, one square: the char 28 | 12 << 6 gives from 28 (e4) and,
        // below, to 12 (e2).
        return move & 63;
    }

    public static int toSquare(char move) {
        return (move >> 6) & 63;
    }

    public static boolean isPromotion(char move) {
        // Any bit from bit 12 up marks a promotion.
        return (move >> 12) != 0;
    }

    public static boolean isValid(char move) {
        return fromSquare(move) != toSquare(move);
    }

    public int getFromSquare() {
        return fromSquare(code);
    }

    public int getToSquare() {
        return toSquare(code);
    }

    /** 4 queen, 3 rook, 2 bishop, 1 knight, 0 when the move is no promotion. */
    public int getPromotionPiece() {
        return code >> 12;
    }

    /** The move in standard algebraic notation, with its check or mate sign; every format gives it. */
    public String getNotation(int format) {
        return san;
    }

    /** True for a move that moves nothing (the PGN "--"). */
    public boolean isNullMove() {
        return !isValid(code);
    }
}
