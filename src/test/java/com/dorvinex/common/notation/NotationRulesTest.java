/*
 * Fixes the rules the main board screen relies on. It checks how incoming intents become
 * PgnUtils.IncomingExtras, and how applyMove and a flipped BoardController turn square pairs and
 * taps into moves. It also checks how NotationFormatter renders clocks, NAGs, links and variations
 * into HTML and highlight scripts. Games come from PgnUtils.parsePgnString through game(), and
 * squares are given as sq() indexes.
 */
package com.dorvinex.common.notation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dorvinex.common.util.BoardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.game.Game;
import app.move.IllegalMoveException;

/** The rules the main screen rests on: incoming intents, moves, taps and the notation. */
@RunWith(RobolectricTestRunner.class)
public class NotationRulesTest {

	static final String PGN = "application/x-chess-pgn";
	final Context context = RuntimeEnvironment.getApplication();

	static Game game(String text) throws Exception {
		return PgnUtils.parsePgnString(text);
	}

	/**
	 * Maps a square name to 0..63, with files across and ranks up: "a1" is 0, "d2" is 3 + 8 × 1 =
	 * 11, and "h8" is 7 + 8 × 7 = 63.
	 */
	static int sq(String name) {
		return (name.charAt(0) - 'a') + 8 * (name.charAt(1) - '1');
	}

	@Test
	public void incomingIntentBranches() {
		Intent web = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "https://x.org/g.pgn");
		// Shared plain text that is only a URL gives no game text, and neither does shared HTML.
		assertNull(PgnUtils.parseIncomingIntent(context, web).pgnOrFen);
		Intent html = new Intent(Intent.ACTION_SEND).setType("text/html").putExtra(Intent.EXTRA_TEXT, "1. e4");
		assertNull(PgnUtils.parseIncomingIntent(context, html).pgnOrFen);
		Intent stream = new Intent(Intent.ACTION_SEND).setType(PGN).putExtra(Intent.EXTRA_STREAM, Uri.parse("file:///sdcard/a.pgn"));
		PgnUtils.IncomingExtras s = PgnUtils.parseIncomingIntent(context, stream);
		assertEquals("/sdcard/a.pgn", s.filename);
		assertNull(s.pgnOrFen);
		Intent hints = new Intent(Intent.ACTION_VIEW).setType(PGN).putExtra(Intent.EXTRA_TEXT, "1. d4")
				.putExtra("KEY_PLY_NUM", 3).putExtra("KEY_FLIPPED", true);
		PgnUtils.IncomingExtras h = PgnUtils.parseIncomingIntent(context, hints);
		assertEquals("1. d4", h.pgnOrFen);
		// The ply extra comes back as the string "3", and with no colour extra colorStr is "-1".
		assertEquals("3", h.plyNum);
		assertEquals("-1", h.colorStr);
		assertTrue(h.flipped);
		Intent file = new Intent(Intent.ACTION_VIEW, Uri.parse("file:///sdcard/my%20games.pgn"));
		// The percent-encoded space is decoded in the returned path.
		assertEquals("/sdcard/my games.pgn", PgnUtils.parseIncomingIntent(context, file).filename);
		Intent url = new Intent(Intent.ACTION_VIEW, Uri.parse("https://x.org/g.pgn"));
		assertEquals("https://x.org/g.pgn", PgnUtils.parseIncomingIntent(context, url).filename);
	}

	@Test
	public void movesFollowContinuationsPromoteAndEndTheGame() throws Exception {
		Game g = game("[Event \"?\"]\n[Result \"*\"]\n\n1. e4 (1. d4) *");
		// d2-d4 already exists as a variation from the start, so playing it returns 1 and follows
		// that line.
		assertEquals(1, PgnUtils.applyMove(sq("d2"), sq("d4"), -1, g));
		g.goBack();
		// Back at the start there are still only two continuations, so following the existing
		// variation did not add a third.
		assertEquals(2, g.getNextMoves().length);
		try {
			// A pawn can't go from d2 to d5, so applyMove throws instead of returning a code.
			PgnUtils.applyMove(sq("d2"), sq("d5"), -1, g);
			fail();
		} catch (IllegalMoveException expected) {
		}
		Game p = game("[FEN \"7k/P7/8/8/8/8/8/K7 w - - 0 1\"]\n\n*");
		// With -1 as the promotion choice, a pawn reaching the last rank returns 3 and plays
		// nothing, so the caller must ask for a piece and call again.
		assertEquals(3, PgnUtils.applyMove(sq("a7"), sq("a8"), -1, p));
		assertFalse(p.hasMoves());
		// Called again with 1, the pawn becomes a rook, and the move gives check.
		assertEquals(1, PgnUtils.applyMove(sq("a7"), sq("a8"), 1, p));
		assertEquals("a8=R+", p.getLastMoveText());
		Game end = game("[FEN \"7k/4Q3/6K1/8/8/8/8/8 w - - 0 1\"]\n[Result \"*\"]\n\n*");
		// After Qf7 the black king on h8 has no move and is not in check, so the game is drawn by
		// stalemate.
		PgnUtils.applyMove(sq("e7"), sq("f7"), -1, end);
		assertEquals("1/2-1/2", end.getResultStr());
		end.goToStart();
		PgnUtils.applyMove(sq("e7"), sq("g7"), -1, end);
		assertEquals("Qg7#", end.getLastMoveText());
		// The draw recorded by the first line stays after Qg7# is added as a new line from the
		// start.
		assertEquals("1/2-1/2", end.getResultStr());
	}

	@Test
	public void tapsOnATurnedBoardMapToSquaresAndAskForPromotion() throws Exception {
		BoardController.instance = null;
		BoardController c = BoardController.getInstance(context, false);
		c.flipped = true;
		Game g = game("[FEN \"k7/8/8/8/8/8/1p6/R6K b - - 0 1\"]\n\n*");
		// The board as the turned screen shows it, which onBoardTap maps back to the real squares.
		byte[] shown = BoardUtils.flipBoard(PgnUtils.decodeBitboard(g.getBoard().getFen()));
		// Tapping the b2 pawn and then a1 takes the rook on the last rank, so the return of 3 asks
		// for a promotion piece and nothing is played yet.
		assertEquals(3, c.onBoardTap(7, 0, shown, 6, 1, g));
		assertFalse(g.hasMoves());
		// Passing 3 to navigateTo completes the promotion as a knight, as the bxa1=N text shows.
		assertEquals(1, c.navigateTo(3, g));
		assertEquals("bxa1=N", g.getLastMoveText());
		g.goBack();
		// On the same turned board, this tap pair moves the king from a8 to b7.
		assertEquals(1, c.onBoardTap(6, 6, shown, 7, 7, g));
		assertEquals("Kb7", g.getLastMoveText());
	}

	@Test
	public void clockTimesFromClkAndTimeControlAndFromEmt() throws Exception {
		// 1:10:30 minus 1:10:05 is 25 seconds, plus the increment of 2, which gives 27.
		assertEquals("27", NotationFormatter.formatClockDiff("1:10:05", "1:10:30", 2));
		// When the second clock can't be parsed, the first value of 12.7 seconds is shown as
		// 0:00:12, with the fraction dropped.
		assertEquals("0:00:12", NotationFormatter.formatClockDiff("12.7", "x", 0));
		// A control written as seconds plus increment: 300 gives a clock of 0:05:00, and 2 becomes
		// the increment.
		NotationFormatter.ClockInfo tc = NotationFormatter.parseClockInfo("300+2");
		assertEquals("0:05:00", tc.clockTime);
		assertEquals(2, tc.increment);
		assertNull(NotationFormatter.parseClockInfo("+5").clockTime);
		// An increment on its own, or a moves/time control, gives no clock time, and "-" gives no
		// info at all.
		assertNull(NotationFormatter.parseClockInfo("40/9000").clockTime);
		assertNull(NotationFormatter.parseClockInfo("-"));
		Game g = game("[Event \"?\"]\n\n1. e4 {[%emt 0:01:30]} e5 {fast [%emt 0:00:07]} 2. d4 {[%emt 2:05]} *");
		String h = new NotationFormatter().toHtml(g, 0, 1, false);
		// Elapsed times drop leading zero units, so 0:01:30 shows as 1:30s and 0:00:07 as 07s,
		// while text around the tag is kept.
		assertTrue(h, h.contains(">1:30s </span>") && h.contains(">07s </span>") && h.contains("fast"));
		assertTrue(h, h.contains(">2:05s </span>"));
		// With true as the last argument, no clock comments are written.
		assertFalse(h, new NotationFormatter().toHtml(g, 0, 1, true).contains("clkcomment"));
	}

	@Test
	public void notationNumbersNagsLinksNestedVariationsResultAndHighlight() throws Exception {
		Game g = game("[FEN \"rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq - 0 1\"]\n[Result \"0-1\"]\n\n"
				+ "1... e5 2. Nf3 $14 {see https://x.org/a.} (2. Bc4 $142 Nf6 (2... Bc5)) Nc6 0-1");
		NotationFormatter f = new NotationFormatter();
		String h = f.toHtml(g, 0, 1, false);
		// A game that starts with Black to move is numbered from 1..., and $14 becomes the symbol
		// +/=.
		assertTrue(h, h.contains("1... </span> e5") && h.contains("Nf3<span class=\"sym\">+/=</span>"));
		// The link stops before the sentence's final period, which stays as plain text after it.
		assertTrue(h, h.contains("<a href=\"https://x.org/a\"><u>https://x.org/a</u></a>."));
		// The nested variation keeps its own numbering, 2... Bc5, and both brackets close
		// together.
		assertTrue(h, h.contains(" (<a") && h.contains("Bc4<span class=\"sym\">\u2313</span>") && h.contains("2... Bc5</a>))"));
		// After the variation, the main line resumes with a new 2... number, and the result closes
		// the paragraph.
		assertTrue(h, h.contains("2... </span> Nc6") && h.endsWith("0-1</p>\n"));
		assertEquals("", f.buildResetScript("#000").toString());
		assertTrue(f.buildHighlightScript("4", "#111").toString().contains("getElementsByName('4')"));
		// The reset script remembers the name given to the last highlight, here '4', and clears
		// that element's background.
		assertTrue(f.buildResetScript("#000").toString().contains("getElementsByName('4')[0].style.backgroundColor = 'transparent'"));
	}
}
