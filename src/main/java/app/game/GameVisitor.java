/*
 * Callback for Game.walk: every line, the main line included, arrives as visitVariationStart, its
 * moves, then visitVariationEnd, with nested variations delivered in between.
 */
package app.game;

import app.move.Move;

/**
 * Receives the moves of a game in PGN order; see Game.walk.
 */
public interface GameVisitor {

    /**
     * @param nags   the move's numeric annotation glyphs, or null
     * @param ply    the game's ply id of the move (Game.getPly)
     * @param level  0 on the main line, one more in each nested variation
     */
    void visitMove(Move move, char[] nags, String commentBefore, String commentAfter, int ply, int level);

    void visitVariationStart(int level);

    void visitVariationEnd(int level);
}
