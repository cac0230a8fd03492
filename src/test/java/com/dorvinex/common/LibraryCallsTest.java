/*
 * Checks how the notation library works with the rest of the app. It covers the ECO opening
 * lookup, the opening name in the rendered notation page, and turning VIEW intents with file,
 * content and http URIs into a filename. Tests that build a controller first clear the static
 * BoardController.instance so that getInstance makes a new one. The WebView's HTML is read back
 * through its Robolectric shadow. Files_ is a provider that answers every query with the URI's own
 * path in a _data column.
 */
package com.dorvinex.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.webkit.WebView;

import com.dorvinex.analysis.AnalysisResult;
import com.dorvinex.common.notation.BoardController;
import com.dorvinex.common.notation.NotationFormatter;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.util.EcoDatabase;
import com.dorvinex.common.view.PositionWebRenderer;

import app.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

	/**
	 * Robolectric's application, used as the context for every call under test.
	 */
	final Application app = RuntimeEnvironment.getApplication();

	/** The opening of a game, and shown above the notation once the controller's database loads. */
	@Test
	public void namesOpeningAboveNotation() throws Exception {
		Game game = PgnUtils.parsePgnString("1. e4 e5 2. Nf3 Nc6 3. Bb5 a6 4. Ba4");
		game.goToEnd();
		// The result comes back in two parts: label holds the ECO code and value the name, so
		// joined with a space they read "C60 Ruy Lopez".
		AnalysisResult r = EcoDatabase.getInstance(app).lookupOpening(game);
		assertEquals("C60 Ruy Lopez", r.label + " " + r.value);

		// Clearing the static singleton makes getInstance build a controller with the true flag,
		// instead of returning one left over from another test.
		BoardController.instance = null;
		BoardController controller = BoardController.getInstance(app, true);
		// The database is filled in separately, so the loop polls ecoDatabase every 10 ms for up
		// to 500 rounds, about five seconds, before rendering.
		for (int i = 0; i < 500 && controller.ecoDatabase == null; i++)
			Thread.sleep(10);
		WebView webView = new WebView(app);
		new PositionWebRenderer(webView, new NotationFormatter(), app, R.color.move_highlight_remove_color, "styles.css")
				.loadPosition(0, false, game, controller);
		String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		// The name must appear, and it must come before the last move Ba4, which shows that it
		// heads the notation rather than trailing it.
		assertTrue(html, html.indexOf("C60 Ruy Lopez") >= 0 && html.indexOf("C60 Ruy Lopez") < html.indexOf("Ba4"));
	}

	/** A file:// URI gives its path; a content:// URI without a .pgn path is copied to at_import.pgn. */
	@Test
	public void incomingFileAndContentUris() throws Exception {
		File f = new File(app.getExternalFilesDir(null), "my games.pgn");
		Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(f));
		// A file URI gives its own path back unchanged.
		assertEquals(f.getPath(), PgnUtils.parseIncomingIntent(app, view).filename);

		Uri uri = Uri.parse("content://some.app.files/document/42");
		String pgn = "[White \"Anna\"]\n\n1. e4 *\n";
		// The shadow resolver serves these bytes for a URI with no .pgn path, so the parser can
		// only get the game through the stream.
		shadowOf(app.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(pgn.getBytes(StandardCharsets.UTF_8)));
		String path = PgnUtils.parseIncomingIntent(app, new Intent(Intent.ACTION_VIEW, uri)).filename;
		assertEquals(new File(app.getExternalFilesDir(null), "at_import.pgn").getPath(), path);
		// The copy must match the served text byte for byte, tags and result included.
		assertEquals(pgn, new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	/** The opening is found by position (a transposition too); none without a known position or loaded settings. */
	@Test
	public void openingByPositionOnly() throws Exception {
		EcoDatabase eco = EcoDatabase.getInstance(app);
		Game game = PgnUtils.parsePgnString("1. Nf3 Nc6 2. e4 e5 3. Bb5 Nf6 4. O-O");
		game.goToEnd();
		// 1. Nf3 Nc6 2. e4 e5 3. Bb5 reaches the Ruy Lopez by another move order, so a match here
		// shows the lookup goes by position and not by move sequence.
		assertEquals("Ruy Lopez", eco.lookupOpening(game).value);
		Game none = PgnUtils.parsePgnString("1. a3 h6 2. h3 a6 3. a4 h5 4. h4");
		none.goToEnd();
		// A position with no entry gives null, not an empty result.
		assertNull(eco.lookupOpening(none));

		BoardController.instance = null;
		WebView webView = new WebView(app);
		new PositionWebRenderer(webView, new NotationFormatter(), app, R.color.move_highlight_remove_color, "styles.css")
				.loadPosition(0, false, game, BoardController.getInstance(app, false));
		assertFalse(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("Ruy Lopez"));
	}

	/**
	 * Answers every query with one row that holds the URI's path in a _data column; insert,
	 * update, delete and getType do nothing.
	 */
	public static class Files_ extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			c.addRow(new Object[] { uri.getPath() });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	/** A content URI whose provider names a .pgn file hands that path on; http URIs pass as they are. */
	@Test
	public void contentUriNamingPgnFile() throws Exception {
		Robolectric.buildContentProvider(Files_.class).create("files.test");
		Uri uri = Uri.parse("content://files.test/storage/emulated/0/games.pgn");
		// The path the provider reports ends in .pgn, so that path is returned and no
		// at_import.pgn copy is made.
		assertEquals("/storage/emulated/0/games.pgn", PgnUtils.parseIncomingIntent(app, new Intent(Intent.ACTION_VIEW, uri)).filename);
		String url = "http://example.org/g.pgn";
		// An http URL comes back unchanged as the filename.
		assertEquals(url, PgnUtils.parseIncomingIntent(app, new Intent(Intent.ACTION_VIEW, Uri.parse(url))).filename);
	}
}
