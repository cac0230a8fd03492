/*
 * Writes PGN files of near-identical games and checks PgnCache's counting, loading and seeking
 * against PgnSeeker, then FileUtils.replacePgnLines removing games. PgnCache keeps its loaded
 * games and their count in static fields, so the checks read those fields after each call.
 */
package com.dorvinex.common.notation;

import static org.junit.Assert.*;

import com.dorvinex.common.ui.GamesBrowserActivity;
import com.dorvinex.common.util.FileUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PgnCacheTest {

	static String game(int i) {
		return "[Event \"E\"]\n[White \"W" + i + "\"]\n[Black \"B" + i + "\"]\n[Result \"*\"]\n\n1. e4 {a [White \"x\"] note}\ne5 *\n\n";
	}

	static File file(int n) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(game(i));
		File f = File.createTempFile("cache", ".pgn");
		f.deleteOnExit();
		Files.write(f.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
		return f;
	}

	/** Counting (grep and in-process), loading every game with its start line, and the seeker agreeing. */
	@Test
	public void countsLoadsAndSeeksGames() throws Exception {
		File f = file(5);
		GamesBrowserActivity.handler = null;
		PgnCache cache = new PgnCache();
		cache.reset();
		assertEquals(5, cache.countGamesLocally(f.getPath()));
		cache.open(f.getPath(), -1, null);
		assertEquals(5, cache.totalGames);
		cache.loadGames(0);
		assertEquals(5, PgnCache.loadedCount);
		assertEquals("W4", PgnCache.games.get(4).white);
		PgnSeeker seeker = new PgnSeeker();
		for (int i = 1; i < 5; i++)
			assertEquals(PgnCache.games.get(i).lineNumber,
					seeker.findGameLine(i, f.getPath(), PgnCache.games.get(i - 1).lineNumber, 0));
		// There is no game 5 past game 4, so the offset is -1.
		assertEquals(-1, cache.getGameOffset(5, f.getPath(), PgnCache.games.get(4).lineNumber, 0));
	}

	/** replacePgnLines drops exactly the lines [start, end) of one game, or to the end when end <= 0. */
	@Test
	public void replacePgnLinesRemovesOneGame() throws Exception {
		File f = file(3);
		long delta = FileUtils.replacePgnLines("", 9, 17, f.getPath()); // game 1: lines 9 to 16
		assertEquals(game(0) + game(2), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		// The returned change is minus game 1's length; the text is ASCII, so characters and bytes
		// agree.
		assertEquals(-game(1).length(), delta);
		FileUtils.replacePgnLines("", 9, -1, f.getPath());
		assertEquals(game(0), new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
	}
}
