/*
 * Helpers for a 64-square board stored row-major as bytes, where index = rank * 8 + file. Each
 * piece code carries its side in value / 10 (1 means white) and its kind in value % 10, and the
 * side and promotion checks rely on that encoding.
 */
package com.dorvinex.common.util;

public class BoardUtils {
    public static final String[] FILE_NAMES = new String[] {"a","b","c","d","e","f","g","h","i","j","k","l"}; //$NON-NLS-1$

    public static boolean sameSide(byte piece, int other) {
        return (other / 10) == (piece / 10);
    }

    public static boolean isWhitePiece(int piece) {
        return piece / 10 == 1;
    }

    public static boolean isPromotion(int file, int fromRank, int toRank, byte[] board, boolean flipped) {
        byte piece = board[(fromRank * 8) + file];
        boolean isWhite = isWhitePiece(piece);
        // Unflipped, white advances toward rank index 0 (direction -1) and black toward 7 (+1);
        // flipping swaps them. Example: an unflipped white piece of kind 1 moving from rank 1 to
        // rank 0 gives 0 - 1 = -1, so the move is a promotion.
        int moveDir = flipped ? isWhite ? 1 : -1 : isWhite ? -1 : 1;
        return piece % 10 == 1 && (toRank == 0 || toRank == 7) && toRank - fromRank == moveDir;
    }

    public static byte[] flipBoard(byte[] bo) {
        byte[] bo2 = new byte[64];
        // Both rank and file are reversed, rotating the board 180 degrees: source index 63 (rank
        // 7, file 7) lands at index 0, and index 0 lands at 63.
        for (int i = 7, i2 = 0; i >= 0; i--,i2++) {
            for (int j = 7, j2 = 0; j >= 0; j--,j2++) {
                bo2[(i2 * 8) + j2] = bo[(i * 8) + j];
            }
        }
        return bo2;
    }

    public static boolean isBitmapFont(int fontIndex) { return fontIndex == 4 || fontIndex == 5; }
}
