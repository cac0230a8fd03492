/*
 * Runs a whole GIF export through MainActivity and checks the written file frame by frame. export
 * clicks the FAB, waits for the result dialog, takes the file path from its message and hands the
 * bytes to frameDelays. frameDelays walks the GIF block structure and returns one delay per image.
 * The test first sets the delay preferences, so the expected lists come from those values. It also
 * checks that exporting leaves the shown ply and board unchanged.
 */
package com.dorvinex.chessgif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.dorvinex.chessgif.ui.BoardFragment;
import com.dorvinex.chessgif.ui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The GIF the FAB writes, read back from its bytes: a frame a main-line position, with the set delays. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GifExportTaskTest {

	/** The delay (1/100 s) of each image, from the Graphic Control Extension before it. */
	static List<Integer> frameDelays(byte[] b) {
		List<Integer> delays = new ArrayList<>();
		int delay = -1;
		// Skips the 6-byte header and the 7-byte logical screen descriptor. If bit 0x80 of the
		// packed byte at offset 10 is set, a global colour table of 3 << (N + 1) bytes follows,
		// where N is the byte's low three bits. For example, N = 7 gives 768 bytes, so p starts at
		// 781.
		int p = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
		// 0x3B is the GIF trailer. Each pass handles one extension (0x21) or one image descriptor
		// (0x2C), then skips its data sub-blocks.
		while (b[p] != 0x3B) {
			if (b[p] == 0x21) {
				if ((b[p + 1] & 0xFF) == 0xF9) {
					// The Graphic Control Extension stores its delay little-endian after the
					// introducer, label, block-size byte and packed byte. It applies to the next
					// image.
					delay = (b[p + 4] & 0xFF) | (b[p + 5] & 0xFF) << 8;
				}
				// Steps past the introducer and label to the first sub-block size byte, which the
				// loop below skips.
				p += 2;
			} else {
				assertEquals(0x2C, b[p]);
				// An image with no Graphic Control Extension before it is recorded as -1.
				// Resetting delay keeps one extension from counting for two images.
				delays.add(delay);
				delay = -1;
				// Skips ten descriptor bytes plus the LZW minimum-code-size byte, then a local
				// colour table sized from the packed byte at offset 9.
				p += 11 + ((b[p + 9] & 0x80) != 0 ? 3 << ((b[p + 9] & 7) + 1) : 0);
			}
			// Each sub-block is a size byte followed by that many bytes. A zero size ends the run,
			// and p++ then steps past it.
			while (b[p] != 0) {
				p += (b[p] & 0xFF) + 1;
			}
			p++;
		}
		return delays;
	}

	static List<Integer> export(MainActivity activity) throws Exception {
		activity.findViewById(R.id.fab).performClick();
		// Dismissing with the negative button starts no viewer. The path is everything from the
		// first '/' in the message.
		AlertDialog dialog = MainMenuTest.awaitDialog(activity, "dialog");
		assertNotNull(dialog);
		String message = shadowOf(dialog).getMessage().toString();
		MainMenuTest.click(dialog, AlertDialog.BUTTON_NEGATIVE);
		return frameDelays(Files.readAllBytes(Paths.get(message.substring(message.indexOf('/')))));
	}

	@Test
	public void framePerMainLinePositionWithSetDelays() throws Exception {
		// 0.5 s and 2 s become 50 and 200 hundredths of a second; only the final frame should get
		// the longer delay.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("key_move_delay_seconds", "0.5").putString("key_last_move_delay_seconds", "2")
				.putString("key_color", "7").commit(); // the wood board
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		String pgn = "[Event \"E\"]\n\n1. e4 e5 (1... c5 2. Nf3 d6) 2. Nf3 {good} Nc6 3. Bb5 *\n";
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn").putExtra(Intent.EXTRA_TEXT, pgn);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		ShadowLooper.idleMainLooper();
		BoardFragment fragment = (BoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.board_fragment);
		fragment.game.gotoPly(2);
		fragment.refreshBoard();
		// The copy lets the later comparison catch the export changing the board view's array in
		// place.
		byte[] shown = fragment.boardView.pieces.clone();
		// start position and 5 main-line moves; the variation is left out
		assertEquals(Arrays.asList(50, 50, 50, 50, 50, 200), export(activity));
		// the shown game and board keep their place
		assertEquals(2, fragment.game.getPly());
		assertArrayEquals(shown, fragment.boardView.pieces);
		// a game cut at 2. Nf3 (ply 6, after the variation) starts from its FEN tag: 2. Nf3 Nc6 3. Bb5
		fragment.game.gotoPly(6);
		// Plies count variation moves in reading order. 1. e4 e5 are plies 1 and 2, and the
		// variation's c5 Nf3 d6 are 3 to 5, so ply 6 is the main line's 2. Nf3. The game then
		// starts just before that move, which gives four frames.
		shadowOf(activity).clickMenuItem(R.id.delete_previous_move);
		assertEquals(Arrays.asList(50, 50, 50, 200), export(activity));
	}
}
