/*
 * Runs MainActivity as a user would: launching with or without a sent game, pasting, menu items,
 * volume keys, taps and flings on the board, notation links and lifecycle changes. start keeps the
 * controller and activity in fields that the accessors read. After each start or recreate, frag,
 * game, web and html therefore refer to the newest instance. Most steps compare the board view's
 * pieces with expected, which decodes the game's current FEN, so the model and the drawn board
 * must agree. Games open at their start position; volume down steps forward and volume up steps
 * back.
 */
package com.dorvinex.chessgif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ComponentName;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.webkit.WebView;

import com.dorvinex.chessgif.ui.BoardFragment;
import com.dorvinex.chessgif.ui.BoardView;
import com.dorvinex.chessgif.ui.MainActivity;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.util.BoardUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import app.game.Game;

/** The main screen, run as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * PGN is the MIME type used for sent games. TAGS is a minimal tag section that sent and pasted
	 * movetexts are appended to.
	 */
	static final String PGN = "application/x-chess-pgn", TAGS = "[Event \"?\"]\n[Result \"*\"]\n\n";
	ActivityController<MainActivity> ctl;
	MainActivity act;

	MainActivity start(Intent intent) {
		ctl = Robolectric.buildActivity(MainActivity.class, intent).setup();
		ShadowLooper.idleMainLooper();
		// Reassigns act, so the helpers switch to the newly built activity.
		return act = ctl.get();
	}

	static Intent send(String action, String type, String text) {
		return new Intent(action).setType(type).putExtra(Intent.EXTRA_TEXT, text);
	}

	BoardFragment frag() {
		return (BoardFragment) act.getSupportFragmentManager().findFragmentById(R.id.board_fragment);
	}

	Game game() {
		return frag().game;
	}

	WebView web() {
		return act.findViewById(R.id.wvNotation);
	}

	String html() {
		return shadowOf(web()).getLastLoadDataWithBaseURL().data;
	}

	/** The pieces the board should show for the game's position. */
	byte[] expected(boolean flipped) {
		byte[] b = PgnUtils.decodeBitboard(game().getBoard().getFen());
		// Flipping the decoded array lets views of a turned board be compared too.
		return flipped ? BoardUtils.flipBoard(b) : b;
	}

	void menu(int id) {
		// Calls onOptionsItemSelected directly with a fake item, so the options menu itself is
		// never built.
		act.onOptionsItemSelected(new RoboMenuItem(id));
		ShadowLooper.idleMainLooper();
	}

	void key(int code) {
		// Sends only the key-down event; the steps under test happen there.
		act.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	void touch(long down, int action, float x, float y) {
		// All events of one gesture share the down time, and each event's time is now.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		frag().boardView.dispatchTouchEvent(e);
		e.recycle();
	}

	/** Taps a square ("e2") at its place on the board, as the board is turned. */
	void tap(String square) {
		BoardView v = frag().boardView;
		// margin centres the eight squares in the view's width and is used for the top edge as
		// well. Rows count from rank 8 at the top.
		int size = v.pieceSize, margin = (v.getWidth() - 8 * size) / 2, col = square.charAt(0) - 'a';
		int row = '8' - square.charAt(1);
		// For example, pieceSize 100 and width 900 give margin 50. "e2" is col 4, row 6, so
		// unflipped x = 500 and y = 700, and flipped x = 400 and y = 200.
		float x = margin + (v.isFlipped() ? 7 - col : col) * size + size / 2f;
		float y = margin + (v.isFlipped() ? 7 - row : row) * size + size / 2f;
		long down = SystemClock.uptimeMillis();
		// A down and an up at one point make a tap, not a drag.
		touch(down, MotionEvent.ACTION_DOWN, x, y);
		touch(down, MotionEvent.ACTION_UP, x, y);
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void launchShowsSentGameElseSavedGameElseEmptyGame() {
		start(new Intent(Intent.ACTION_MAIN));
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(act);
		// A fresh launch has no saved game and uses the default colour "0".
		assertEquals("0", prefs.getString("key_color", null));
		assertFalse(game().hasMoves());
		assertArrayEquals(BoardTheme.startPosition, frag().boardView.pieces);
		// A game stored under "pgn" in the default preferences is shown on the next plain launch.
		prefs.edit().putString("pgn", TAGS + "1. d4 d5 *\n").commit();
		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(html(), html().contains("d5"));
		// A sent game takes precedence over the saved one.
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. c4 *\n"));
		assertTrue(html(), html().contains("c4") && !html().contains("d5"));
	}

	@Test
	public void opensGamesSentAsPgnFenOrPlainText() {
		String fen = "4k3/8/8/8/8/8/4P3/4K3 w - - 0 1";
		String[][] sent = {{Intent.ACTION_SEND, PGN, TAGS + "1. e4 c5 *"}, {Intent.ACTION_VIEW, PGN, TAGS + "1. e4 c5 *"},
				{Intent.ACTION_SEND, "application/x-chess-fen", fen}, {Intent.ACTION_VIEW, "application/x-chess-fen", fen},
				{Intent.ACTION_SEND, "text/plain", TAGS + "1. e4 c5 *"}};
		for (String[] s : sent) {
			start(send(s[0], s[1], s[2]));
			// This is an identity comparison. The FEN rows hold the very String object in fen, so
			// it picks exactly those rows.
			if (s[2] == fen) {
				assertEquals(fen, game().getBoard().getFen());
			} else {
				assertTrue(s[0] + s[1], html().contains("c5"));
			}
			assertArrayEquals(expected(false), frag().boardView.pieces);
		}
	}

	/** A game sent while MainActivity is on top starts a new one, which reads it: nothing would hand it to the running one. */
	@Test
	public void aGameSentWhileOnTopIsNotHandedToTheRunningActivity() throws Exception {
		ActivityInfo info = start(new Intent(Intent.ACTION_MAIN)).getPackageManager().getActivityInfo(new ComponentName(act, MainActivity.class), 0);
		assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
	}

	@Test
	public void pastesPgnFenAndBareMovesOrSaysTheClipboardIsEmpty() {
		start(new Intent(Intent.ACTION_MAIN));
		menu(R.id.action_paste_game);
		assertEquals(act.getString(R.string.empty_clipboard), ShadowToast.getTextOfLatestToast());
		ClipboardManager clip = (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
		String fen = "4k3/8/8/8/8/8/3QP3/4K3 b - - 3 40";
		// A full PGN, a bare FEN and untagged movetext must all be recognised.
		for (String text : new String[] {TAGS + "1. d4 Nf6 *", fen, "1. d4 Nf6 2. c4"}) {
			clip.setPrimaryClip(ClipData.newPlainText("game", text));
			menu(R.id.action_paste_game);
			if (text == fen) {
				assertEquals(fen, game().getBoard().getFen());
			} else {
				assertTrue(html(), html().contains("Nf6"));
			}
			assertArrayEquals(expected(false), frag().boardView.pieces);
		}
		// The last paste had no tags, so the game gets default tags, with "?" for White.
		assertEquals("?", game().getWhite());
		assertTrue(html(), html().contains("c4"));
	}

	@Test
	public void newBoardStartsAnEmptyGame() {
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. e4 e5 *"));
		// Steps forward first, so the new board is seen to reset a game that is not at its start.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		menu(R.id.action_new_board);
		assertFalse(game().hasMoves());
		assertFalse(html(), html().contains("e5"));
		assertArrayEquals(BoardTheme.startPosition, frag().boardView.pieces);
	}

	@Test
	public void tappedMovesAreMadeFollowedOrRefusedAndMateSetsTheResult() {
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. f3 e5 2. g4 *"));
		// Taps matching the game's next move follow that move instead of adding a new one.
		tap("f2");
		tap("f3");
		assertEquals(1, game().getPly());
		tap("e7");
		assertTrue(frag().boardView.hasSelection);
		// e7→e4 is not legal, so the selection is dropped and nothing moves.
		tap("e4");
		assertFalse(frag().boardView.hasSelection);
		assertEquals(1, game().getPly());
		tap("e7");
		tap("e5");
		tap("g2");
		tap("g4");
		assertEquals(3, game().getPly());
		// The queen move is new and gives mate. The Result tag is set to 0-1 and shown in the
		// notation.
		tap("d8");
		tap("h4");
		assertEquals("0-1", game().getTag("Result"));
		assertTrue(html(), html().contains("Qh4#") && html().contains("0-1"));
		// No parenthesis appears: the followed moves made no variations, and the mate extended the
		// main line.
		assertFalse(PgnUtils.toPgnString(game()).contains("("));
		assertArrayEquals(expected(false), frag().boardView.pieces);
	}

	@Test
	public void aPawnTappedToTheLastRankPromotesToThePieceChosen() {
		start(send(Intent.ACTION_SEND, "application/x-chess-fen", "7k/P7/8/8/8/8/8/K7 w - - 0 1"));
		tap("a7");
		tap("a8");
		DialogFragment dialog = (DialogFragment) act.getSupportFragmentManager().findFragmentByTag("pr");
		assertNotNull(dialog);
		AlertDialog alert = (AlertDialog) dialog.getDialog();
		// Item 3 of the promotion list is the knight, as the move text check shows.
		shadowOf(alert.getListView()).performItemClick(3);
		ShadowLooper.idleMainLooper();
		assertEquals("a8=N", game().getLastMoveText());
		assertTrue(html(), html().contains("a8=N"));
		assertArrayEquals(expected(false), frag().boardView.pieces);
	}

	@Test
	public void volumeKeysStepAndNotationLinksJumpToAMove() {
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. e4 e5 2. Nf3 Nc6 *"));
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		// From ply 0, two steps forward reach 1... e5, and one step back returns to 1. e4.
		key(KeyEvent.KEYCODE_VOLUME_UP);
		assertEquals("e4", game().getLastMoveText());
		assertArrayEquals(expected(false), frag().boardView.pieces);
		// A gtm(n) link is consumed and jumps to ply n. The page then gets a script that
		// highlights the element named n.
		assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "file:///gtm(3)"));
		assertEquals("Nf3", game().getLastMoveText());
		assertArrayEquals(expected(false), frag().boardView.pieces);
		assertTrue(shadowOf(web()).getLastLoadedUrl().contains("getElementsByName('3')"));
	}

	@Test
	public void aDownwardFlingFlipsTheBoardForLaterPositionsToo() {
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. e4 e5 *"));
		BoardView v = frag().boardView;
		long down = SystemClock.uptimeMillis();
		// Drags from y 20 to 300 in 60-pixel steps a few ms apart, so the board sees a fast
		// downward fling.
		touch(down, MotionEvent.ACTION_DOWN, 100, 20);
		for (int y = 60; y <= 300; y += 60) {
			SystemClock.sleep(5);
			touch(down, MotionEvent.ACTION_MOVE, 100, y);
		}
		touch(down, MotionEvent.ACTION_UP, 100, 300);
		assertTrue(v.isFlipped());
		assertArrayEquals(expected(true), v.pieces);
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		assertArrayEquals(expected(true), v.pieces);
		// Black's reply after 1. e4. tap converts g8 and f6 through the flipped layout.
		tap("g8");
		tap("f6");
		assertEquals("Nf6", game().getLastMoveText());
		assertArrayEquals(expected(true), v.pieces);
	}

	@Test
	public void theGameSurvivesStopRestartAndRecreation() {
		start(new Intent(Intent.ACTION_MAIN));
		tap("e2");
		tap("e4");
		// The first instance is stopped but not destroyed, and the next start must still find the
		// tapped game.
		ctl.pause().stop();
		start(new Intent(Intent.ACTION_MAIN));
		assertTrue(html(), html().contains("e4"));
		start(send(Intent.ACTION_SEND, PGN, TAGS + "1. d4 *"));
		// Steps to the position after 1. d4, so the tapped d7-d5 is legal for Black.
		key(KeyEvent.KEYCODE_VOLUME_DOWN);
		tap("d7");
		tap("d5");
		// recreate destroys and rebuilds the activity, so act must be refreshed from the
		// controller.
		ctl.recreate();
		ShadowLooper.idleMainLooper();
		act = ctl.get();
		assertTrue(html(), html().contains("d5"));
		assertTrue(game().hasMoves());
		assertArrayEquals(expected(false), frag().boardView.pieces);
	}

	@Test
	public void notationShowsNumbersCommentsLinksNagsVariationsClockTimesResultAndHighlight() {
		start(send(Intent.ACTION_SEND, PGN, "[Event \"?\"]\n[TimeControl \"300+2\"]\n[Result \"1-0\"]\n\n"
				+ "{see https://example.org/x.} 1. e4 {[%clk 0:04:58]} e5 {[%clk 0:04:50]} 2. Nf3 $1 "
				+ "{good [%clk 0:04:40]} (2. Bc4 Nc6) Nc6 {[%clk 0:04:30]} 3. Bb5 1-0\n"));
		String h = html();
		// Checks the comment's link, the move-number spans, NAG $1 shown as "!", the variation in
		// parentheses, the black move number after a comment, and the result.
		assertTrue(h, h.contains("<a href=\"https://example.org/x\">") && h.contains("1. </span> e4"));
		assertTrue(h, h.contains("Nf3<span class=\"sym\">!</span>") && h.contains("good"));
		assertTrue(h, h.contains(" (") && h.contains("2. Bc4") && h.contains("Nc6</a>)"));
		assertTrue(h, h.contains("2... </span> Nc6") && h.contains("1-0</p>"));
		// The expected 04s and 12s match the time spent: previous clock minus new clock plus the 2
		// s increment, from 300 s. That gives 300 − 298 + 2 = 4 and 300 − 290 + 2 = 12. The raw
		// %clk commands must not appear.
		assertTrue(h, h.contains("clkcomment\">04s") && h.contains("clkcomment\">12s") && !h.contains("%clk"));
		tap("e2");
		tap("e4");
		// Once the page has loaded, a script highlights the current move and scrolls to it; after
		// the tapped e4 that is ply 1.
		shadowOf(web()).getWebViewClient().onPageFinished(web(), "file:///android_asset/");
		String url = shadowOf(web()).getLastLoadedUrl();
		assertTrue(url, url.contains("getElementsByName('1')") && url.contains("scrollTo"));
		shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "file:///gtm(5)");
		assertTrue(shadowOf(web()).getLastLoadedUrl().contains("getElementsByName('5')"));
	}
}
