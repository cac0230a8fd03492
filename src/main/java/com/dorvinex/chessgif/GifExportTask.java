/*
 * Runs off the UI thread: steps a copy of the game forward from its start and renders each
 * position into the shared BoardView's bitmap. It passes each frame's pixels to a GIF encoder and
 * writes the file under the app's external files directory. The path, or null after any exception,
 * goes to onPostExecute, which calls the listener on the UI thread.
 */
package com.dorvinex.chessgif;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;

import com.dorvinex.chessgif.ui.BoardView;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.util.BoardUtils;
import com.squareup.gifencoder.GifEncoder;
import com.squareup.gifencoder.ImageOptions;

import app.game.Game;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

/**
 * Writes the game as an animated GIF: the start position and the position after each main-line
 * move, drawn by the BoardView, each shown moveDelaySeconds and the last lastMoveDelaySeconds. The
 * game is walked on a copy, so the shown game keeps its place.
 */
public class GifExportTask extends AsyncTask<Void, Void, String> {

	/**
	 * Receives the outcome on the UI thread: the absolute path of the written GIF, or a failure
	 * after any exception.
	 */
	public interface OnExportListener {
		void onExportResult(String path);

		void onExportFailed();
	}

	private final Context context;
	private final Game game;
	private final BoardView boardView;
	private final OnExportListener listener;
	/**
	 * Frame delays in seconds, truncated to whole milliseconds when encoded: 0.75 gives 750 ms.
	 */
	private final float moveDelaySeconds;
	private final float lastMoveDelaySeconds;

	public GifExportTask(Context context, Game game, BoardView boardView, OnExportListener listener,
			float moveDelaySeconds, float lastMoveDelaySeconds) {
		this.context = context;
		this.game = game;
		this.boardView = boardView;
		this.listener = listener;
		this.moveDelaySeconds = moveDelaySeconds;
		this.lastMoveDelaySeconds = lastMoveDelaySeconds;
	}

	@Override
	protected String doInBackground(Void... params) {
		// renderToBitmap draws through the view's own pieces and selection: they are put back at the end.
		byte[] shownPieces = boardView.pieces;
		boolean shownSelection = boardView.hasSelection;
		boardView.hasSelection = false;
		try {
			File dir = new File(context.getExternalFilesDir(null), "ChessGif");
			dir.mkdirs();
			// The millisecond timestamp gives each export its own file name.
			File file = new File(dir, "game_" + System.currentTimeMillis() + ".gif");
			OutputStream out = new BufferedOutputStream(new FileOutputStream(file));
			Game copy = new Game(game.getModel());
			copy.goToStart();
			// Created on the first frame, since its size comes from the rendered bitmap.
			GifEncoder encoder = null;
			boolean more = true;
			while (more) {
				byte[] pieces = PgnUtils.decodeBitboard(copy.getBoard().getFen());
				// Flipping the decoded pieces keeps the frame in the same orientation as the
				// on-screen board.
				boardView.renderToBitmap(boardView.isFlipped() ? BoardUtils.flipBoard(pieces) : pieces, null);
				Bitmap bitmap = boardView.bitmap;
				int width = bitmap.getWidth();
				int height = bitmap.getHeight();
				int[] rgb = new int[width * height];
				bitmap.getPixels(rgb, 0, width, 0, 0, width, height);
				if (encoder == null) {
					encoder = new GifEncoder(out, width, height, 0);
				}
				// Advancing before the frame is added tells whether this frame is the last: a
				// two-ply game yields three frames, the first two shown moveDelaySeconds and the
				// final one lastMoveDelaySeconds.
				more = copy.goForward();
				float delaySeconds = more ? moveDelaySeconds : lastMoveDelaySeconds;
				encoder.addImage(rgb, width, new ImageOptions().setDelay((long) (delaySeconds * 1000), TimeUnit.MILLISECONDS));
			}
			encoder.finishEncoding();
			out.close();
			return file.getAbsolutePath();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			boardView.pieces = shownPieces;
			boardView.hasSelection = shownSelection;
		}
	}

	@Override
	protected void onPostExecute(String path) {
		if (path != null) {
			listener.onExportResult(path);
		} else {
			listener.onExportFailed();
		}
	}
}
