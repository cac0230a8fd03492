/*
 * Checks how EpdParser splits an EPD line into position, best move, id and comment. It also checks
 * how PgnExporter turns each usable record into a PGN game that PgnReader reads back.
 */
package com.dorvinex.common.pgn;

import static org.junit.Assert.*;

import app.game.Game;
import app.markup.PgnReader;

import com.dorvinex.common.notation.PgnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The rules of the .epd to .pgn conversion behind the file browser's .epd pick. */
@RunWith(RobolectricTestRunner.class)
public class EpdConversionTest {
	/**
	 * Black to move, where Ra1 mates; the EPD position has only four fields and no move counters.
	 */
	static final String BLACK = "r5k1/8/8/8/8/8/5PPP/6K1 b - -";

	@Test
	public void epdFieldsAreSplitByPosition() {
		EpdParser.EpdRecord r = new EpdParser().parseLine(BLACK + " bm Ra1#; id \"mate\"; c0 \"in one\"");
		assertEquals(BLACK, r.getFen());
		assertEquals("Ra1#", r.getBestMove());
		// The id and c0 values keep their opcode name and quotes, while bm gives only the move.
		assertEquals("id \"mate\"", r.getId());
		assertEquals("c0 \"in one\"", r.getComment());
		r = new EpdParser().parseLine(BLACK + " c0 \"no move\"");
		assertEquals(BLACK, r.getFen());
		assertNull(r.getBestMove());
		// Without bm, the c0 operation does not come back as the comment, and the id is empty
		// rather than null.
		assertNull(r.getComment());
		assertEquals("", r.getId());
	}

	@Test
	public void exportedPgnKeepsIdCommentAndBestMoveAndSkipsBadRecords() throws Exception {
		File epd = File.createTempFile("set", ".epd"), pgn = new File(epd + ".pgn");
		Files.write(epd.toPath(), (BLACK + " bm Ra1#; c0 \"in one\"; id \"mate\"\n\n"
				+ "4k3/8/8/8/8/8/8/4K3 w - - bm Qh5; id \"bad\"\n"
				+ "4k3/8/8/8/8/8/8/4K3 w - -; id \"none\"\n").getBytes("UTF-8"));
		new PgnExporter().exportPgn(epd.getPath(), pgn);
		PgnReader reader = new PgnReader(pgn.getPath());
		Game g = reader.nextGame();
		assertEquals("mate", g.getTag("Id"));
		assertEquals("in one", g.getStartComment());
		// The best move is played as the game's move, and because Black mates, the result is 0-1.
		assertEquals("0-1", g.getResultStr());
		assertTrue(g.goForward());
		assertTrue(g.getBoard().isGameOver());
		g = reader.nextGame();
		// The record whose best move Qh5 can't be played with only two kings on the board is
		// skipped, so the next game read is the one with id "none".
		assertEquals("none", g.getTag("Id"));
		assertNull(g.getStartComment());
		// A record with no best move becomes a game that has the tag but no moves.
		assertFalse(g.hasMoves());
		assertNull(reader.nextGame());
	}
}
