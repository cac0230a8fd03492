/*
 * Tests PgnReader and PgnWriter through Game: comments, NAGs and nested variations surviving a
 * write-and-read round trip, several games read in turn with their line numbers, and recovery
 * after an illegal move.
 */
package app.markup;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.game.Game;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.charset.Charset;

public class PgnTest {

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Reads in-memory UTF-8 text under the name test.pgn, which appears in error messages.
     */
    private static PgnReader reader(String text) {
        return new PgnReader(new ByteArrayInputStream(text.getBytes(UTF8)), "test.pgn", UTF8);
    }

    private static String write(Game g) {
        StringWriter sw = new StringWriter();
        new PgnWriter(sw).write(g.getModel());
        return sw.toString();
    }

    @Test
    public void commentsNagsAndNestedVariationsSurviveWriteAndRead() throws IOException {
        // Covers escaped quotes in a tag, a start comment, a clock comment, NAG $1, the suffix !?,
        // a variation nested inside another, and a comment placed before a move number.
        String pgn = "[Event \"Test \\\"quoted\\\"\"]\n[White \"A\"]\n[Result \"1-0\"]\n\n"
                + "{Start} 1. e4 {[%clk 0:05:00] good} e5 $1 (1... c5 2. Nf3 (2. Nc3 {closed}) 2... d6)\n"
                + "2. Nf3 Nc6!? 3. {before} Bb5 1-0\n";
        Game g = reader(pgn).nextGame();
        assertEquals("Test \"quoted\"", g.getEvent());
        assertEquals("Start", g.getStartComment());
        assertEquals(0, g.getResult());
        g.goForward();
        // After 1. e4 the next moves are e5 and the c5 variation.
        assertEquals(2, g.getNextMoves().length);
        g.goForward();
        // Passing true makes the walk visit variation moves too; Nc3 sits two levels deep and !?
        // is read as NAG 5.
        g.walk(new app.game.GameVisitor() {
            public void visitMove(app.move.Move m, char[] nags, String before, String after, int ply, int level) {
                if (m.getNotation(1).equals("e4")) assertEquals("[%clk 0:05:00] good", after);
                if (m.getNotation(1).equals("e5")) assertArrayEquals(new char[] {1}, nags);
                if (m.getNotation(1).equals("Nc6")) assertArrayEquals(new char[] {5}, nags);
                if (m.getNotation(1).equals("Nc3")) assertEquals(2, level);
                if (m.getNotation(1).equals("Bb5")) assertEquals("before", before);
            }
            public void visitVariationStart(int level) {}
            public void visitVariationEnd(int level) {}
        }, true);
        assertEquals("e5", g.getLastMoveText());
        String written = write(g);
        Game back = reader(written).nextGame();
        // The second write is compared with the first rather than with the input text, so only the
        // writer's own output has to be stable.
        assertEquals(written, write(back));
        assertArrayEquals(g.getTagNames(), back.getTagNames());
        back.goToEnd();
        assertEquals(3, back.getCurrentMoveNumber());
    }

    @Test
    public void gamesAreReadInTurnWithLineNumbers() throws IOException {
        PgnReader r = reader("[White \"A\"]\n\n1. d4 d5 *\n\n[White \"B\"]\n\n1. c4 1/2-1/2\n"
                + "8/8/8/8/8/8/8/K6k b - - 0 60\n");
        assertEquals("A", r.nextGame().getWhite());
        // Each game's line number is that of its last line read: 3 for the first game, 7 for the
        // second.
        assertEquals(3, r.getLineNumber());
        Game second = r.nextGame();
        assertEquals("B", second.getWhite());
        assertEquals(1, second.getIndex());
        assertEquals(7, r.getLineNumber());
        // A bare FEN line with no tags or moves is read as a game starting from that position.
        Game fen = r.nextGame();
        assertEquals("8/8/8/8/8/8/8/K6k b - - 0 60", fen.getBoard().getFen());
        assertNull(r.nextGame());
    }

    @Test
    public void badMoveIsReportedAndTheNextGameStillRead() throws IOException {
        PgnReader r = reader("1. e4 e5 2. Ke3 Nc6 {x} 1-0\n\n[White \"C\"]\n\n1. e4 *\n");
        try {
            r.nextGame();
            fail("Ke3 is illegal");
        } catch (PgnException e) {
            assertEquals("test.pgn:line 1, game 1: illegal move Ke3", e.getMessage());
        }
        // After the error, the next call still reads the following game.
        assertEquals("C", r.nextGame().getWhite());
    }
}
