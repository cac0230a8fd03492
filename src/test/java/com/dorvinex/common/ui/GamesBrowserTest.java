/*
 * Runs GamesBrowserActivity on generated PGN files and checks its title, rows and tap results. It
 * also covers errors, permission refusal, text and board search with the cache kept per file and
 * position, deleting games, and opening downloads from a local HTTP server. Loading runs apart
 * from the test thread, so each check first waits on the static PgnCache state or the title
 * through waitFor, which keeps the main looper running.
 */
package com.dorvinex.common.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinex.common.R;
import com.dorvinex.common.notation.PgnCache;
import com.dorvinex.common.view.GameEntry;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GamesBrowserTest {

	Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static String game(int i, String white, String black, String eco, String moves) {
		// Each game is nine lines, with the number in its Event and Site tags so every game can be
		// told apart.
		return "[Event \"Event " + i + "\"]\n[Site \"Site " + i + "\"]\n[White \"" + white + "\"]\n[Black \"" + black
				+ "\"]\n[ECO \"" + eco + "\"]\n[Result \"1-0\"]\n\n" + moves + " 1-0\n\n";
	}

	File write(String name, int n) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(game(i, "White" + i, "Black" + i, "C" + (10 + i % 90), "1. e4 e5 2. Nf3 Nc6"));
		File f = new File(app.getExternalFilesDir(null), name);
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Polls up to 1000 times with 5 ms sleeps, about five seconds, and runs the main looper
		// each round so posted results land. The final idle flushes work posted as the condition
		// turned true. A timeout is not reported here, so the asserts that follow show it.
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	ActivityController<GamesBrowserActivity> open(String path) {
		Intent intent = new Intent(app, GamesBrowserActivity.class).putExtra("KEY_FILE_PATH", path);
		return Robolectric.buildActivity(GamesBrowserActivity.class, intent).setup();
	}

	/** title with name and count, the rows, a tap returns the game; a second file opens afresh. */
	@Test
	public void listsGamesAndReturnsTapped() throws Exception {
		File f = write("games.pgn", 250);
		GamesBrowserActivity a = open(f.getPath()).get();
		waitFor(() -> PgnCache.games.size() == 250 && a.getTitle().toString().contains("250"));
		// The title is the file name without .pgn, followed by the game count.
		assertEquals("games (250 games)", a.getTitle().toString());
		ListView list = a.findViewById(R.id.mcaListGames);
		assertEquals(250, list.getAdapter().getCount());
		View row = list.getAdapter().getView(5, null, list);
		assertTrue(((TextView) row.findViewById(R.id.tvGameInfo)).getText().toString().contains("White5 - Black5"));
		shadowOf(list).performItemClick(5);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		// Tapping row 5 returns RESULT_OK with that game's number and the file path.
		assertEquals(5, shadowOf(a).getResultIntent().getIntExtra("game_no", -1));
		assertEquals(f.getPath(), shadowOf(a).getResultIntent().getStringExtra("KEY_FILE_PATH"));
		GamesBrowserActivity b = open(write("other.pgn", 3).getPath()).get();
		waitFor(() -> b.getTitle().toString().contains("other ("));
		// A second file replaces the static cache, and its count shows instead of the earlier 250.
		assertEquals("other (3 games)", b.getTitle().toString());
	}

	/** after an unreadable game the rows still return each game's number in the file (a tall list loads past it). */
	@Test
	@Config(qualifiers = "h3000dp")
	public void anUnreadableGameKeepsItsNumber() throws Exception {
		File f = write("broken.pgn", 20);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8), sixth = "C15\"]\n[Result \"1-0\"]\n\n1. e4 e5";
		// Inserts 2. Ke3 after the sixth game's 1. e4 e5; that game is the only one with ECO C15.
		// The king can't go from e1 to e3, so that game can't be read.
		Files.write(f.toPath(), text.replace(sixth, sixth + " 2. Ke3").getBytes(StandardCharsets.UTF_8));
		GamesBrowserActivity a = open(f.getPath()).get();
		ListView list = a.findViewById(R.id.mcaListGames);
		// 19 of the 20 games load.
		waitFor(() -> PgnCache.loadedCount == 19);
		View row = list.getAdapter().getView(5, null, list);
		// Row 5 now holds the file's seventh game.
		assertTrue(((TextView) row.findViewById(R.id.tvGameInfo)).getText().toString().contains("White6 - Black6"));
		shadowOf(list).performItemClick(5);
		// The tap returns 6, the game's place in the file, not its row.
		assertEquals(6, shadowOf(a).getResultIntent().getIntExtra("game_no", -1));
	}

	/** The error paths: a missing file is reported; without permission it asks, and closes on refusal. */
	@Test
	public void refusalAndMissingFile() throws Exception {
		GamesBrowserActivity a = open(new File(app.getExternalFilesDir(null), "none.pgn").getPath()).get();
		// A missing path ends in a toast that starts with "File not found: ".
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("File not found: "));

		// Read permission stays granted; only write permission is denied.
		shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		a = open(write("games.pgn", 3).getPath()).get();
		// The browser asks with request code 2 and stays open while it waits.
		assertEquals(2, shadowOf(a).getLastRequestedPermission().requestCode);
		assertFalse(a.isFinishing());
		a.onRequestPermissionsResult(2, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_DENIED });
		// Answering that request with a denial closes the browser.
		assertTrue(a.isFinishing());
	}

	ActivityController<GamesBrowserActivity> openSearch() throws Exception {
		String s = game(0, "Anna", "Boris", "C60", "1. e4 e5 2. Nf3 Nc6 3. Bb5") + game(1, "Anna", "Carl", "D06", "1. d4 d5 2. c4")
				+ game(2, "Dora", "Anna", "C50", "1. e4 e5 2. Nf3 Nc6 3. Bc4") + game(3, "Emil", "Fritz", "A10", "1. c4 e5");
		File f = new File(app.getExternalFilesDir(null), "search.pgn");
		Files.write(f.toPath(), s.getBytes(StandardCharsets.UTF_8));
		// The position after 1. e4 e5 2. Nf3 Nc6 with White to move, which games 0 and 2 reach and
		// games 1 and 3 don't.
		String fen = "r1bqkbnr/pppp1ppp/2n5/4p3/4P3/5N2/PPPP1PPP/RNBQKB1R w KQkq - 2 3";
		Intent intent = new Intent(app, GamesBrowserActivity.class).putExtra("KEY_FILE_PATH", f.getPath()).putExtra("fen", fen);
		ActivityController<GamesBrowserActivity> c = Robolectric.buildActivity(GamesBrowserActivity.class, intent).setup();
		waitFor(() -> PgnCache.games.size() == 4 && c.get().getTitle().toString().contains("4"));
		return c;
	}

	static void title(Activity a, String title) throws InterruptedException {
		waitFor(() -> a.getTitle().toString().equals(title));
		assertEquals(title, a.getTitle().toString());
	}

	/** Board and text filters together, searched and from the cache kept per file and position. */
	@Test
	public void boardSearchNarrowedByWordsAndCached() throws Exception {
		// Clearing the slots makes the first board search run from the file instead of the cache.
		PgnCache.setSlots(null);
		ActivityController<GamesBrowserActivity> c = openSearch();
		GamesBrowserActivity a = c.get();
		ListView list = a.findViewById(R.id.mcaListGames);
		EditText box = a.findViewById(R.id.searchBox);
		box.setText("anna");
		// "anna" matches Anna in games 0, 1 and 2, ignoring case, so 3 of 4.
		title(a, "search (3 of 4 games)");
		a.findViewById(R.id.boardView).performClick();
		// The board filter also needs the position, which leaves games 0 and 2.
		title(a, "search (2 of 4 games)");
		box.setText("anna c50");
		// Every word must match: only game 2 has both Anna and C50.
		title(a, "search (1 of 4 games)");
		assertEquals(2, ((GameEntry) list.getAdapter().getItem(0)).index);
		box.setText("");
		title(a, "search (2 of 4 games)");
		waitFor(() -> PgnCache.getSlots() != null);
		long key = a.shortId();
		// The slot holds the game numbers 0 and 2 and is keyed by the activity's shortId.
		assertEquals(Arrays.asList(0, 2), PgnCache.getSlots()[0].moves);
		assertEquals(key, PgnCache.getSlots()[0].timestamp);
		box.setText("anna c50");
		// The same filter again gives the same answer, now taken from the slot.
		title(a, "search (1 of 4 games)");
		assertEquals(2, ((GameEntry) list.getAdapter().getItem(0)).index);
		box.setText("");
		title(a, "search (2 of 4 games)");
		c.pause().stop();
		// Stopping the activity writes the slot to a file named by the key in pgnListCacheDir.
		waitFor(() -> new File(a.pgnListCacheDir(), "" + key).exists());
		assertTrue(new File(a.pgnListCacheDir(), "" + key).exists());
	}

	/** Deletes in a row: line numbers shift after each, the first and the last game go too. */
	@Test
	public void successiveDeletesKeepLinesInStep() throws Exception {
		File f = write("dels.pgn", 5);
		GamesBrowserActivity a = open(f.getPath()).get();
		ListView list = a.findViewById(R.id.mcaListGames);
		waitFor(() -> PgnCache.games.size() == 5 && a.getTitle().toString().contains("5"));
		// From games 0..4: row 1 removes game 1, leaving 0, 2, 3, 4; row 0 removes game 0, leaving
		// 2, 3, 4; row 2 removes the last game 4, leaving 2, 3; row 0 removes game 2.
		for (int pos : new int[] { 1, 0, 2, 0 }) {
			// Each long press sets a.actionMode, whose delete item removes the pressed game from
			// the file and the list.
			list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(pos, null, list), pos, pos);
			((android.support.v7.view.ActionMode) a.actionMode).getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		}
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// Only game 3's text remains; trim followed by two newlines restores its blank trailing
		// line for the comparison.
		assertEquals(game(3, "White3", "Black3", "C13", "1. e4 e5 2. Nf3 Nc6"), text.trim() + "\n\n");
		assertEquals("White3", PgnCache.games.get(0).white);
		assertEquals(1, list.getAdapter().getCount());
	}

	/** every word must match; the board filter keeps games through the fen; no match toasts. */
	@Test
	public void searchesByTextAndBoard() throws Exception {
		GamesBrowserActivity a = openSearch().get();
		ListView list = a.findViewById(R.id.mcaListGames);
		EditText box = a.findViewById(R.id.searchBox);
		box.setText("anna C60");
		title(a, "search (1 of 4 games)");
		// Row 0 is game 0, the only one with Anna and C60.
		assertEquals(0, ((GameEntry) list.getAdapter().getItem(0)).index);
		box.setText("anna zzz");
		title(a, "search (0 of 4 games)");
		// A filter that matches nothing shows a toast as well as the zero count.
		assertEquals("No games match the filter", ShadowToast.getTextOfLatestToast());
		box.setText("");
		// With no filter, the title drops its "of" part.
		title(a, "search (4 games)");
		View board = a.findViewById(R.id.boardView);
		board.performClick();
		title(a, "search (2 of 4 games)");
		// The second row kept by the board filter is game 2.
		assertEquals(2, ((GameEntry) list.getAdapter().getItem(1)).index);
		board.performClick();
		// A second click turns the board filter off, and all four rows return.
		title(a, "search (4 games)");
		assertEquals(4, list.getAdapter().getCount());
	}

	/** long-press, delete: the game leaves the file and the list, the rest renumbered. */
	@Test
	public void deletesLongPressedGame() throws Exception {
		File f = write("del.pgn", 4);
		GamesBrowserActivity a = open(f.getPath()).get();
		ListView list = a.findViewById(R.id.mcaListGames);
		waitFor(() -> PgnCache.games.size() == 4 && a.getTitle().toString().contains("4"));
		View row = list.getAdapter().getView(1, null, list);
		list.getOnItemLongClickListener().onItemLongClick(list, row, 1, 1);
		((android.support.v7.view.ActionMode) a.actionMode).getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		String text = new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
		// The closing quote makes the check match the whole White1 tag value.
		assertFalse(text, text.contains("White1\""));
		assertTrue(text.contains("White0\"") && text.contains("White2\"") && text.contains("White3\""));
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("del (3 games)", a.getTitle().toString());
		GameEntry e = (GameEntry) list.getAdapter().getItem(1);
		assertEquals("White2", e.white);
		// The remaining games are renumbered, so White2 moves from index 2 to index 1.
		assertEquals(1, e.index);
	}

	/** an http path is downloaded into Download and opened; a failure toasts. */
	@Test
	public void opensDownloadedFile() throws Exception {
		// Port 0 lets the system pick a free port on the loopback address.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		byte[] body = (game(0, "Web", "Net", "C20", "1. e4 e5") + game(1, "Web", "Two", "C20", "1. e4 e5")).getBytes(StandardCharsets.UTF_8);
		server.createContext("/web.pgn", ex -> {
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.createContext("/cut.pgn", ex -> {
			// A length of 0 makes the JDK server send a chunked body, so the exception after 40
			// bytes drops the connection in the middle of it.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(body, 0, 40);
			ex.getResponseBody().flush();
			throw new IOException("connection dropped");
		});
		server.start();
		try {
			File dl = new File(Environment.getExternalStorageDirectory(), "Download");
			dl.mkdirs();
			String url = "http://127.0.0.1:" + server.getAddress().getPort();
			GamesBrowserActivity a = open(url + "/web.pgn").get();
			waitFor(() -> a.getTitle().toString().contains("2 games"));
			assertEquals("web (2 games)", a.getTitle().toString());
			// The download is saved under Download with its URL name and then opened, so the title
			// reads web.
			assertTrue(new File(dl, "web.pgn").exists());
			// No context serves missing.pgn, so the server answers 404.
			open(url + "/missing.pgn");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Error while downloading", ShadowToast.getTextOfLatestToast());
			// Clears the last toast so the next wait sees only the one from the cut download.
			ShadowToast.reset();
			open(url + "/cut.pgn");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			assertEquals("Error while downloading", ShadowToast.getTextOfLatestToast());
		} finally {
			// The server stops even when an assertion fails.
			server.stop(0);
		}
	}
}
