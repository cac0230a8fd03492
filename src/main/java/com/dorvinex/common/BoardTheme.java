/*
 * Static lookup tables for drawing boards. The five colour arrays run parallel to PLAIN_THEMES, so
 * one plain-theme index picks a matching entry from each. A theme that is added or moved must
 * therefore be changed in all of them at once. The other tables are indexed on their own.
 */
package com.dorvinex.common;

import java.util.regex.Pattern;

/**
 * Board look and constants shared by the board views and screens. Colour themes 0 to 6 are the
 * plain ones below (5 is the hatched board); theme 7 and up are the wood board images.
 */
public final class BoardTheme {
    /** Group 1 is the ply N of a notation link "/gtm(N)". */
    public static final Pattern MOVE_LINK_PATTERN = Pattern.compile("gtm\\((\\d+)\\)");

    public static final char[] fcAdminPackage = "com.dorvinex.fcadmin".toCharArray();

    /** The start position, row by row from rank 8, as PgnUtils.decodeBitboard codes it. */
    public static final byte[] startPosition = {
            24, 22, 23, 25, 26, 23, 22, 24,
            21, 21, 21, 21, 21, 21, 21, 21,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0,
            11, 11, 11, 11, 11, 11, 11, 11,
            14, 12, 13, 15, 16, 13, 12, 14
    };

    /** The plain themes, before the wood themes: a wood theme's index minus this length. */
    public static final String[] PLAIN_THEMES = {
            "Brown", "Green", "Blue", "Grey", "Coral", "Hatched", "Sand"
    };
    /**
     * Square colours are opaque ARGB ints; index 5, the hatched theme, is black on white, while
     * Green at index 1 pairs 0xFF769656 with 0xFFEEEED2.
     */
    public static final int[] DARK_SQUARE_COLORS = {
            0xFFB58863, 0xFF769656, 0xFF4B7399, 0xFF8C8C8C, 0xFFD07060, 0xFF000000, 0xFFC8A165
    };
    public static final int[] LIGHT_SQUARE_COLORS = {
            0xFFF0D9B5, 0xFFEEEED2, 0xFFEAE9D2, 0xFFDCDCDC, 0xFFF8E0D8, 0xFFFFFFFF, 0xFFF5E6C8
    };
    /**
     * Border tones are kept as hex strings without alpha, unlike the square colours.
     */
    public static final String[] BORDER_COLORS = {
            "#8b5a2b", "#4e6b35", "#2f4f6f", "#555555", "#8a3a2e", "#333333", "#7a5c2e"
    };
    /**
     * Each entry is a darker shade of the same theme's border colour.
     */
    public static final String[] TINY_BORDER_COLORS = {
            "#5c3a1a", "#2f4220", "#1c3046", "#333333", "#5a241c", "#000000", "#4d3a1d"
    };
    /**
     * Each entry is a paler tint of the same theme's light square colour.
     */
    public static final String[] VERY_LIGHT_COLORS = {
            "#faf0e0", "#f5f5e8", "#eef3f8", "#f2f2f2", "#fdf1ed", "#ffffff", "#fbf5e9"
    };

    /** Piece glyph fonts in assets, by font index (0 to 3). */
    public static final String[] FONT_FILES = {
            "ChessLetters1.ttf", "ChessLetters2.ttf", "ChessLetters3.ttf", "ChessSymbols.ttf"
    };

    /** White king, queen, rook, bishop, knight, pawn, then the same for black. */
    public static final int[] PIECE_RES = {
            R.drawable.piece_wk, R.drawable.piece_wq, R.drawable.piece_wr,
            R.drawable.piece_wb, R.drawable.piece_wn, R.drawable.piece_wp,
            R.drawable.piece_bk, R.drawable.piece_bq, R.drawable.piece_br,
            R.drawable.piece_bb, R.drawable.piece_bn, R.drawable.piece_bp
    };
}
