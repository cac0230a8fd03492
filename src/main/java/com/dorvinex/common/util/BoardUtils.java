package com.dorvinex.common.util;

public class BoardUtils {
    public static final String[] FILE_NAMES = new String[] {"a","b","c","d","e","f","g","h","i","j","k","l"}; //$NON-NLS-1$

    public static boolean sameRank(byte initial, int dest) {
        return (dest / 10) == (initial / 10);
    }

    public static boolean isFirstRank(int rank) {
        return rank / 10 == 1;
    }

    public static boolean isEnPassantCandidate(int file, int fromRank, int toRank, byte[] board, boolean isMateMover) {
        byte originSq = board[(fromRank * 8) + file];
        boolean isBlack = isFirstRank(originSq);
        int moveDir = isMateMover ? isBlack ? 1 : -1 : isBlack ? -1 : 1;
        return originSq % 10 == 1 && (toRank == 0 || toRank == 7) && toRank - fromRank == moveDir;
    }

    public static byte[] flipBoard(byte[] bo) {
        byte[] bo2 = new byte[64];
        for (int i = 7, i2 = 0; i >= 0; i--,i2++) {
            for (int j = 7, j2 = 0; j >= 0; j--,j2++) {
                bo2[(i2 * 8) + j2] = bo[(i * 8) + j];
            }
        }
        return bo2;
    }

    public static boolean isCenterRank(int rank) { return rank == 4 || rank == 5; }
}
