/*
 * Tests the position model directly, with no Android code. Each test builds a Board from a FEN or
 * a Game and plays moves given in SAN or as encoded move chars. It then checks the resulting FEN,
 * the legal-move list, the last move's notation or the end-of-game flags. Square indices run from
 * a1 = 0 to h8 = 63, rank by rank; the promotion test shows this, since 48 → 56 is written as
 * a8=R.
 */
package app.position;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.game.Game;
import app.move.IllegalMoveException;
import app.move.Move;

import org.junit.Test;

public class BoardTest {

    /**
     * Only the from and to squares are compared, so any promotion piece counts as a match.
     */
    private static boolean legal(Board b, int from, int to) {
        for (char m : b.getLegalMoves()) {
            if (Move.fromSquare(m) == from && Move.toSquare(m) == to) return true;
        }
        return false;
    }

    private static String play(String fen, String... sans) throws IllegalMoveException {
        Board b = new Board(fen);
        for (String san : sans) b.makeMove(san);
        return b.getFen();
    }

    @Test
    public void castlingMovesTheRookAndIsRefusedThroughCheck() throws Exception {
        assertEquals("r3k2r/8/8/8/8/8/8/R4RK1 b kq - 1 1", play("r3k2r/8/8/8/8/8/8/R3K2R w KQkq - 0 1", "O-O"));
        // Black's rook on f8 attacks f1, which the king must cross to castle short. d1 and c1 are
        // free, so only e1→g1 (4 → 6) may be missing.
        Board b = new Board("4kr2/8/8/8/8/8/8/R3K2R w KQ - 0 1");
        assertFalse(legal(b, 4, 6));
        assertTrue(legal(b, 4, 2));
    }

    @Test
    public void enPassantRemovesThePassedPawn() throws Exception {
        assertEquals("4k3/8/3P4/8/8/8/8/4K3 b - - 0 1", play("4k3/8/8/3pP3/8/8/8/4K3 w - d6 0 1", "exd6"));
        // This is the same position without the d6 target in the FEN. e5xd6 (36 → 43) is then not
        // generated, so en passant follows that field and not the pawn placement alone.
        assertFalse(legal(new Board("4k3/8/8/3pP3/8/8/8/4K3 w - - 0 1"), 36, 43));
    }

    @Test
    public void promotionOffersEachPiece() throws Exception {
        Board b = new Board("4k3/P7/8/8/8/8/8/4K3 w - - 0 1");
        int promotions = 0;
        for (char m : b.getLegalMoves()) if (Move.isPromotion(m)) promotions++;
        assertEquals(4, promotions);
        // Piece code 3 picks the rook, as the notation check below confirms.
        char rook = b.getLegalMove(48, 56, 3);
        b.makeMove(rook);
        assertEquals("a8=R+", b.getLastMove().getNotation(1));
        assertEquals(3, b.getLastMove().getPromotionPiece());
    }

    @Test
    public void pinnedPieceCannotMove() {
        Board b = new Board("4k3/4r3/8/8/8/8/4B3/4K3 w - - 0 1");
        // The bishop on e2 (12) stands between its king on e1 and the rook on e7, so no move may
        // start from it.
        for (char m : b.getLegalMoves()) assertTrue(Move.fromSquare(m) != 12);
    }

    @Test
    public void mateAndStalemate() throws Exception {
        Game g = new Game();
        for (String san : new String[] {"f3", "e5", "g4", "Qh4"}) g.getBoard().makeMove(san);
        assertEquals("Qh4#", g.getLastMoveText());
        assertTrue(g.getBoard().isGameOver());
        Board stalemate = new Board("7k/5Q2/6K1/8/8/8/8/8 b - - 0 1");
        // Black has no move but is not in check: isGameOver stays false, while isDraw reports the
        // stalemate.
        assertFalse(stalemate.isGameOver());
        assertTrue(stalemate.isDraw());
    }

    @Test
    public void sanIsDisambiguatedWrittenAndRead() throws Exception {
        Board b = new Board("7k/8/8/R7/8/8/8/R4RK1 w - - 0 1");
        // Rooks on a1 and f1 both reach d1, so a bare "Rd1" must be refused.
        try {
            b.makeMove("Rd1");
            fail("ambiguous");
        } catch (IllegalMoveException expected) {
        }
        b.makeMove("Rfd1");
        assertEquals("Rfd1", b.getLastMove().getNotation(1));
        b.makeMove("Kh7");
        // The move is a5 to a3 (32 → 16). The a1 rook reaches a3 on the same file, so the rank,
        // not the file, disambiguates.
        b.makeMove(b.getLegalMove(32, 16, 0));
        assertEquals("R5a3", b.getLastMove().getNotation(1));
    }

    @Test
    public void fenReadAndWritten() throws Exception {
        assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1",
                play("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", "e4"));
        // A FEN holding only the piece placement gets defaults: white to move, no castling, no en
        // passant, clocks 0 and 1.
        assertEquals("8/8/8/8/8/8/8/K6k w - - 0 1", new Board("8/8/8/8/8/8/8/K6k").getFen());
        // One string has too few ranks and the other has two white kings; both must throw
        // IllegalArgumentException.
        for (String bad : new String[] {"8/8/8 w - - 0 1", "K7/8/8/8/8/8/8/K6k w - - 0 1"}) {
            try {
                new Board(bad);
                fail(bad);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
