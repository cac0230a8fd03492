/*
 * Draws a chess board into an offscreen ARGB_8888 bitmap held in the public bitmap field.
 * renderToBitmap paints the full board with its selection, hint, an optional caption and
 * coordinates. renderBoard paints only the two squares of a move and the pieces on them. Both
 * allocate a new bitmap from the width and height recorded in onSizeChanged, which itself
 * re-renders the full board whenever the view is resized. The pieces array, colours, sizes and
 * animator are inherited from the base board view.
 */
package com.dorvinex.chessgif.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.dorvinex.common.views.NewBaseBoardView;

public class BoardView extends NewBaseBoardView {

	private static final String TAG = "BoardView";
	protected int defaultSquareSize = 19;
	public Bitmap bitmap;
	private Canvas bitmapCanvas;
	private Paint paint;
	private int width;
	private int height;
	private final TextPaint textPaint;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setColor(0);
		setFont(0);
		paint = new Paint(Paint.FILTER_BITMAP_FLAG);

		textPaint = new TextPaint();
		textPaint.setColor(Color.WHITE);
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
	}

	/**
	 * Squares are indexed as row * 8 + column, where index 0 of each pair is the column and index
	 * 1 the row. For example, from {4, 6} gives square 52.
	 */
	private boolean isHighlighted(int i, int[] from, int[] to) {
		int currentSquare = (8 * from[1] + from[0]);
		return currentSquare == i || (8 * to[1] + to[0]) == i;
	}

	/**
	 * The text is laid out across the full bitmap width, centred and without extra line spacing.
	 * It is drawn from the canvas origin, so it lands at the top of the bitmap.
	 */
	private void drawText(String message) {
		StaticLayout staticLayout = new StaticLayout(message, textPaint, bitmapCanvas.getWidth(), Layout.Alignment.ALIGN_CENTER, 1.0f,
				0.0f, false);
		bitmapCanvas.save();
		staticLayout.draw(bitmapCanvas);
		bitmapCanvas.restore();
	}

	// Draws only the squares (and pieces) of the from/to squares of a move
	public void drawMoveSquares(Canvas canvas, byte[] boardSquares, int color, int[] from, int[] to) {
		int sqWidth = pieceSize * 8;
		// Centres the 8x8 grid; width 400 with pieceSize 45 gives sqWidth 360 and tranX 20.
		int tranX = (this.getWidth() - sqWidth) / 2;
		int tranY = (this.getHeight() - sqWidth) / 2;

		log("msquaresize " + pieceSize + " sqwidth " + sqWidth + " getwidth " + this.getWidth() + " translate " + tranX
				+ " tranY " + tranY + " borderwidth " + borderWidth + " tinywidth " + this.tinyBorderWidth);
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				int currentSquare = i * 8 + j;
				if (isHighlighted(currentSquare, from, to)) {
					int x = pieceSize * j + tranX;
					// With the wood theme the square fill is skipped and only the piece is drawn
					// on the existing image.
					if (!useWoodTheme) {
						int y = pieceSize * i + tranY;
						float right = x + pieceSize;
						int bottom = y + pieceSize;
						// Equal row and column parity picks the dark colour. So square 0 (row 0,
						// column 0) is dark and square 1 (row 0, column 1) is light.
						boolean dark = (i & 1) == (j & 1);
						int c = dark ? darkSquareColor : lightSquareColor;
						squarePaint.setColor(c);
						canvas.drawRect(x, y, right, bottom, squarePaint);
					}
					if (boardSquares != null) {
						// A square the animator is currently moving a piece through is left
						// without its piece here. The animator's frame is painted over all squares
						// after the loop.
						if (!animator.isAnimatingSquare(j, i)) {
							byte piece = boardSquares[currentSquare];
							// The y passed here is the square's lower edge, (i + 1) * pieceSize,
							// not its top.
							drawPieceAt(canvas, x, (i + 1) * pieceSize + tranY, piece);
						} else
							log("hiding square i " + i + " j " + j);
					} else {
						log("board is null");
					}
				}
			}
		}
		animator.drawFrame(canvas);
	}

	public void renderToBitmap(byte[] boardSquares, String hint) {
		this.pieces = boardSquares;
		// onSizeChanged must already have stored a non-zero width and height, because
		// Bitmap.createBitmap rejects a zero size.
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		super.computeLayout(bitmapCanvas);
		super.drawBoard(bitmapCanvas, boardSquares, getColor());

		// The hint is only drawn when there is also a selection.
		if (hasSelection) {
			super.drawSelection(bitmapCanvas);

			if (hasHint) {
				super.drawHint(bitmapCanvas);
			}
		}

		if (!TextUtils.isEmpty(hint)) {
			// Caption size follows the border width, so a border width of 40 gives 30 px text.
			textPaint.setTextSize(borderWidth * 0.75f);
			drawText(hint);
		}

		// Coordinates are painted last so they sit above the board and the caption.
		super.drawCoordinates(bitmapCanvas);

	}

	public void renderBoard(int[] selected, int[] hint, byte[] boardSquares) {
		this.pieces = boardSquares;
		bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmapCanvas = new Canvas(bitmap);
		// The selected and hint arrays serve as the move's from and to squares, so only those two
		// squares end up in the new bitmap.
		drawMoveSquares(bitmapCanvas, boardSquares, getColor(), selected, hint);

	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Re-renders the pieces already held, with no caption, so the bitmap always matches the
		// view's current size.
		renderToBitmap(pieces, null);
	}
}
