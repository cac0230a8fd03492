/*
 * The board check compares the view with PgnUtils' own parse of the same text. Any supplied game
 * therefore passes as long as the activity and the parser agree; only the example also gets fixed
 * checks on its position and notation.
 */
package com.dorvinex.chessgif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import android.webkit.WebView;

import com.dorvinex.chessgif.ui.BoardView;
import com.dorvinex.chessgif.ui.MainActivity;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.notation.PgnUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The start of the program: Robolectric launches MainActivity with a game sent to it, as another
 * app would, and a picture of its window is written to target/main-activity.png. The README's
 * start command runs this test with -Dgame=FILE to hand in a game of one's own.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMainActivityTest {

	static final String EXAMPLE = "[Event \"Example\"]\n[White \"Anna\"]\n[Black \"Boris\"]\n[Result \"*\"]\n\n"
			+ "1. e4 e5 2. Nf3 {a comment} Nc6 3. Bb5 *\n";

	@Test
	public void startsWithSentGameOnBoardAndInNotation() throws Exception {
		String file = System.getProperty("game");
		// An unset or empty property falls back to the example text, and a file is read as UTF-8.
		String text = file == null || file.isEmpty() ? EXAMPLE
				: new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn")
				.putExtra(Intent.EXTRA_TEXT, text);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();

		View board = activity.findViewById(R.id.boardView);
		// The expected pieces come from parsing the same text, so they follow whatever position a
		// parsed game opens at.
		String fen = PgnUtils.parsePgnString(text).getBoard().getFen();
		assertArrayEquals(PgnUtils.decodeBitboard(fen), ((BoardView) board).pieces);
		// Only an unset property runs these example checks; an empty one uses the example but
		// skips them.
		if (file == null) {
			assertArrayEquals(BoardTheme.startPosition, ((BoardView) board).pieces);
			WebView notation = activity.findViewById(R.id.wvNotation);
			String html = shadowOf(notation).getLastLoadDataWithBaseURL().data;
			assertTrue(html, html.contains("Nf3") && html.contains("Bb5") && html.contains("a comment"));
		}

		View root = activity.getWindow().getDecorView();
		// setup has laid out the decor view, so its size covers the whole window, and NATIVE
		// graphics mode draws real pixels.
		Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream("target/main-activity.png")) {
			// PNG is lossless, so the quality argument of 100 has no effect. The path is relative
			// to the working directory, and its target folder must already exist.
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
