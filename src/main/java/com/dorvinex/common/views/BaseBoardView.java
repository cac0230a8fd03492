/*
 * Draws a chess-style board of 64 piece ids, held in the inherited `pieces` array at index
 * row*8+col, onto a square Android view. It also draws selection outlines, move arrows, legal-move
 * dots and coordinate labels, and slides moved pieces into place. setColor picks a plain or image
 * theme, and buildBoardBitmap renders the squares once into boardBitmap, which can be cached under
 * a theme-and-width key. onDraw then copies that bitmap and paints pieces and overlays on top.
 * Pieces are drawn from bitmaps, symbol glyphs or letter glyphs, depending on fontIndex. A move
 * animation goes from MessageHandler through applyAnimInfo and prepareAnimation into AnimInfo,
 * whose ValueAnimator moves the piece and then calls moveListener.
 */
package com.dorvinex.common.views;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.widget.ExploreByTouchHelper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.nineoldandroids.animation.PropertyValuesHolder;
import com.nineoldandroids.animation.ValueAnimator;
import com.bitmaps.scaling.BitmapScaler;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.R;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.a.DrawableCache;
import app.move.Move;

import java.lang.ref.WeakReference;
import java.util.Arrays;

public class BaseBoardView extends AbstractBoardView {
	/**
	 * Background drawables for image themes, picked by getColorIndex(). The three String arrays
	 * below have the same 12 entries, in the same theme order.
	 */
	public static final int[] boardImageIds = new int[] {
			R.drawable.fcwoodmin2,R.drawable.apgrwood3min,R.drawable.apwood3min,R.drawable.darkstonemin,
			R.drawable.chocolate,
			R.drawable.paper,R.drawable.canvas,R.drawable.galaxy,
			R.drawable.bumblebee,R.drawable.ironman2,
			R.drawable.woodmono,R.drawable.sombre
		};
	/**
	 * Border colour for each image theme, returned by getBorderColor while imageStyle is set.
	 */
	public static final String[] borderColors = new String[] {
			"#653615",	"#2c8775",	"#884c13",	"#312c25",
			"#53463e",	"#a9a8a8",	"#bd7857",	"#81686c",
			"#363f3e",	"#6b2529",	"#312c25",	"#34484b"
		};
		/**
		 * Pale accent colour for each image theme, returned by getVeryLightColor while imageStyle
		 * is set.
		 */
		public static final String[] veryLightColors = new String[] {
			"#f8cca9",	"#e0fff4",	"#fde5e5",	"#cecac5",
			"#efd7ce",	"#efefef",	"#fbd9c8",	"#abbaab",
			"#f9f2d3",	"#efdfc5",	"#dcdedc",	"#e0e8cc"
		};
		/**
		 * Highlight colour for each image theme. updatePaintColors copies it into the highlight,
		 * last-move, arrow and legal-move paints.
		 */
		public static final String[] squareHighlightColors = new String[] {
			"#00BCD4", "#FF5252", "#424242", "#ff5252",
			"#ff5252", "#700202", "#03a9f4", "#FF5252",
			"#9affff", "#03a9f4", "#FF5252", "#eeeeee"
		};

	/**
	 * Called from onMeasure with viewHeight + 2 * borderWidth as the first argument and viewWidth
	 * as the second.
	 */
	DimensionChangeListener dimensionListener;
	public static interface DimensionChangeListener {
		void onBoardSizeChanged(int newWidth, int newHeight);
	}
	/**
	 * Direction of the last prepared animation, handed to moveListener.onMoveFinished when that
	 * animation ends.
	 */
	private boolean forward;
	
	/**
	 * Filled by setImagePieceStyle and indexed by toImageIndex, so the resource order must match
	 * that mapping.
	 */
	private Bitmap[] pieceBitmaps;
	protected Paint whitePaint;
	/**
	 * Outline width for black glyphs, recomputed by setPieceSize as 4.5% of the text size.
	 */
	int pieceStrokeWidth = 3;
	private boolean cursorFade;
	private boolean cursorVisible;
	/**
	 * cursorVisible, cursorPiece, cursorX and cursorY drive the floating piece that onDraw paints
	 * last, at pixel position (cursorX, cursorY) with y at the bottom edge.
	 */
	private byte cursorPiece;
	private int cursorX;
	private int cursorY;
	/**
	 * True when color is past the plain-colour range. Squares then come from boardDrawable instead
	 * of being filled as rectangles.
	 */
	private boolean imageStyle;
	private BitmapDrawable boardDrawable;
	/**
	 * viewWidth and viewHeight are set in both onMeasure and onSizeChanged, and updateSquareSize
	 * derives pieceSize from them.
	 */
	private int viewWidth;
	private int viewHeight;
	// for caching board images
	private DrawableCache bitmapCache;
	/**
	 * The first onSizeChanged builds or fetches boardBitmap. Later calls only repaint the squares
	 * into the existing bitmap.
	 */
	private boolean sizeInitialized;
	protected Paint blackPaint;
	protected Paint darkPieceTextPaint; // paint for black player pieces (in case of symbols)
	protected Paint grayPaint;


	/**
	 * Selected square in view coordinates: col is x and row is y. drawSelectedSquare, drawArrow
	 * and the arrow end of drawMoveArrow use it.
	 */
	public int selectedCol;
	public int selectedRow;
	public int destRow;

	public int destCol;
	/**
	 * Set by setLegalMoves. onDraw draws the dots only while this is true.
	 */
	public boolean hasLegalMoves;
	public Paint selectedPaint;
	public Paint coordinatePaint;
	protected Paint highlightPaint;
	
	public Paint lastMovePaint;
	// highlight a piece before move
	public boolean showSquareHighlight;

	/**
	 * 0 outlines the selected square, plus the highlight square when showSquareBorder is set. 1
	 * draws an arrow from the highlight square to the selected square. Any other value draws
	 * nothing in drawHighlight.
	 */
	public int squareHighlightType;
	
	// highlight destination square
	public boolean showSquareBorder;
	// show arrow for last move
	public boolean showArrow;
	
	/**
	 * Loaded from R.dimen.board_border in init, and added on both sides of the height reported to
	 * dimensionListener.
	 */
	public int borderWidth;
    /**
     * the index for piece font
     */
    public int fontIndex;
    /**
     * lightSquare and darkSquare are colours from BoardTheme for plain themes. darkSquare also
     * colours the stripes of the grid theme.
     */
    protected int lightSquare;

	protected int darkSquare;

	/**
	 * Duration in milliseconds. It starts at 350, but setPieceAnimationDuration never stores more
	 * than 250.
	 */
	private int pieceAnimationDuration = 350;
	public ExploreByTouchHelper hoverHelper;
	/**
	 * While this is below 255, each drawSelectedSquare raises it by 20 and schedules another
	 * redraw, so the outline fades in.
	 */
	private int highlightAlpha = 255;
	/**
	 * highlightCol and highlightRow use -1 for no square. drawMoveArrow then falls back to
	 * outlining the selected square.
	 */
	public int highlightCol = -1;
	public int highlightRow = -1;
	private final int yellowColor = 0xFFFFFF00;
	/**
	 * When set, onDraw turns everything it paints 180 degrees about the view centre.
	 */
	public boolean rotated = false;
	// aim is to pass fen and move object to handler along with forward flag
	static class MessageHandler extends Handler {
		/**
		 * Weak reference, so a queued message does not keep the view alive. Messages that arrive
		 * after the view is collected are dropped.
		 */
		private final WeakReference<BaseBoardView> viewRef;
		
		MessageHandler(Looper looper,BaseBoardView imageView) {
			 
      	  viewRef = new WeakReference<BaseBoardView>(imageView);
		}
		@Override
		  public void handleMessage(Message msg) {
	      	// Expects a boolean "isfwd" and a String "fen" in the message data, and a Move in
	      	// msg.obj.
	      	BaseBoardView theView = viewRef.get();
	      	if(theView != null) {
	      		Bundle bundle = msg.getData();
	      		boolean isForward = bundle.getBoolean("isfwd");
	      		Move boardMove =  (Move) msg.obj;
	      		String lastFen =  bundle.getString("fen");
	      		theView.applyAnimInfo(isForward,boardMove,lastFen);
	      	}
	      }	
	}

	/** store state which fields are to be drawn what amount in the animation */
	protected final class AnimInfo {
		/**
		 * -1 is the value AnimInfo uses for no piece, so slots without a piece draw nothing.
		 */
		private void drawPiece(Canvas canvas, int x, int y, int pieceId) {
			if (pieceId != -1) {
				drawPieceAt(canvas, x, y, pieceId);
			}
		}

		/**
		 * Stamped by markTime at the start of every onDraw.
		 */
		long lastFrameTime;

		/**
		 * The coordinate fields first hold board columns and rows. Once the animator runs, toX/toY
		 * and toX2/toY2 are overwritten with pixel positions, which drawAnimation passes straight
		 * to drawPieceAt.
		 */
		int toY2;

		int toX2;

		int fromY2;

		int toY;

		/** position of first piece in animation */
		int fromY;

		int toX;

		/** position of first piece in animation */
		int fromX;

		/**
		 * Set to the start time by prepareAnimation. A fresh instance has -1.
		 */
		long startTime = -1;
		/**
		 * -1 means no animated piece. After resetAnimation, drawAnimation therefore draws nothing.
		 */
		int piece = -1;

		int piece2 = -1;

		int fromX2;

		/**
		 * Swaps the view's animInfo for a new instance rather than clearing this one, so all
		 * fields return to their initial values together.
		 */
		void resetAnimation() {
			animInfo = new AnimInfo();
		}

		@Override
		public String toString() {
			return "AnimInfo{" +
					"piece=" + piece +
					", fromX=" + fromX +
					", mToX=" + toX +
					", fromY=" + fromY +
					", mToY=" + toY +
					", piece2=" + piece2 +
					", fromX2=" + fromX2 +
					", mToX2=" + toX2 +
					", fromY2=" + fromY2 +
					", mToY2=" + toY2 +
					'}';
		}

		private void startAnimation() {
			// y uses row + 1 because pieces are drawn with y at the bottom edge of the square. For
			// example, from (4,7) to (4,5) with pieceSize 100 animates x 400→400 and y 800→600.
			int xval1 = fromX * pieceSize;
			int yval1 = (fromY + 1) * pieceSize;
			int xval2 = toX * pieceSize;
			int yval2 = (toY + 1) * pieceSize;
			PropertyValuesHolder x1props = PropertyValuesHolder.ofInt("x1", new int[] {xval1, xval2});
			PropertyValuesHolder y1props = PropertyValuesHolder.ofInt("y1", new int[] {yval1, yval2});
			
			ValueAnimator pieceAnimator = new ValueAnimator();
			
			// Reads the view's current animInfo, which is this instance when started from
			// prepareAnimation. Only the castling case sets piece2 above 0 and adds the x2/y2
			// values.
			if(animInfo.piece2 > 0) {
				xval1 = fromX2 * pieceSize;
				yval1 = (fromY2 + 1) * pieceSize;
				xval2 = toX2 * pieceSize;
				yval2 = (toY2 + 1) * pieceSize;
				PropertyValuesHolder x2props = PropertyValuesHolder.ofInt("x2", new int[] {xval1, xval2});
				PropertyValuesHolder y2props = PropertyValuesHolder.ofInt("y2", new int[] {yval1, yval2});
				pieceAnimator.setValues(new PropertyValuesHolder[] {x1props,y1props,x2props,y2props});
			}
			else {
				pieceAnimator.setValues(new PropertyValuesHolder[] {x1props,y1props});
			}
			pieceAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
			pieceAnimator.setDuration(pieceAnimationDuration);
			// Each frame writes the interpolated pixel positions back into the to-fields and
			// invalidates, so onDraw paints the pieces part way along.
			pieceAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener(){
				@Override
				public void onAnimationUpdate(ValueAnimator animator) {
					toX = (int) (animator.getAnimatedValue("x1"));
					toY = (int) animator.getAnimatedValue("y1");

					// "x2" is null when no second holder was set, that is, when only one piece
					// moves.
					if(animator.getAnimatedValue("x2") != null) {
						toX2 = (int) animator.getAnimatedValue("x2");
						toY2 = (int) animator.getAnimatedValue("y2");
					}
					invalidate();
				}
			});
			pieceAnimator.addListener(new com.nineoldandroids.animation.AnimatorListenerAdapter(){

				// Runs before the first frame, so the static board never shows a moving piece
				// twice. This writes zeros into the shared pieces array.
				@Override
				public void onAnimationStart(com.nineoldandroids.animation.Animator handle) {
					// clear the origin squares of the moving pieces while they are animated
					pieces[animInfo.fromY * 8 + animInfo.fromX]= 0;
					// The second origin is cleared only for a real second piece. The index check
					// skips the -1 placeholder coordinates.
					if(animInfo.piece2 > 0) {
						int indx = animInfo.fromY2 * 8 + animInfo.fromX2;
						if(indx > -1)
							pieces[indx]= 0;					}
				}
				
				@Override
				public void onAnimationEnd(com.nineoldandroids.animation.Animator handle) {
					// The listener is told the direction first. Then the instance is replaced so
					// the piece stops being drawn as moving.
					if(moveListener != null) {
						moveListener.onMoveFinished(forward);
					}
					resetAnimation();
				}

			});
			pieceAnimator.start();
		
		}

		public final void markTime() {
			lastFrameTime = System.currentTimeMillis();
		}

		/**
		 * assumes that markTime has been called before this
		 */
		public final void drawAnimation(Canvas canvas) {
			// Uses the last pixel positions set by the animator. The second piece is drawn only
			// when piece2 is set.
			drawPiece(canvas, toX, toY, piece);
			if (piece2 > 0) {
				drawPiece(canvas, toX2, toY2, piece2);
			}
		}
	}
	/**
	 * Replaced wholesale by resetAnimation. drawPieces draws it after the static pieces, so the
	 * moving piece stays on top.
	 */
	protected AnimInfo animInfo = new AnimInfo();
	public interface MoveListener {
		void onMoveFinished(boolean isForward);
	}
	boolean animationPending = false;
	private MoveListener moveListener;

	public void setMoveListener(MoveListener moveListener) {
		this.moveListener = moveListener;
	}
	/**
	 * applyAnimInfo ignores a fen equal to this, so the same position is not animated twice.
	 */
	private String lastFen;
	/**
	 * Id drawn in alternate colours by the text and symbol styles, and without their centring
	 * offset.
	 */
	protected int selectedPiece = -1;
	/**
	 * 1 shows all pieces. See shouldDrawPiece for 0, 2 and 3.
	 */
	protected int drawPiecesType = 1;

	/**
	 * Reused for every arrow and reset at the start of each drawMoveArrow.
	 */
	private Path arrowPath = new Path();

	public BaseBoardView(Context context, AttributeSet attribs) {
		super(context, attribs);
		init(context);
	}

	// aim here is to (somehow, for now) -
	// calculate old x,y
	// get to be drawn piece id
	// set various old x,y values to be used in onDraw
	/**
	 * If the move is forward this would be new move else undo move
	 */
	private void prepareAnimation(int fromCol, int fromRow, int toCol, int toRow, byte pieceFrom, boolean isForward,
			byte pieceToTrash) {
		// The two-column checks below need an id ending in 6, which the existing comments treat as
		// castling. For example, forward from column 4 to 6 moves a second piece from column 7 to
		// 5. From 4 to 2 it moves one from 0 to 3.
		forward = isForward;
		animInfo.startTime = System.currentTimeMillis();
		animInfo.piece = pieceFrom;
		// Clearing the second slot here makes an ordinary move animate a single piece.
		animInfo.piece2 = -1;
		animInfo.fromX2 = -1;
		animInfo.toX2 = -1;
		animInfo.fromY2 = -1;
		animInfo.toY2 = -1;
		if (isForward) {
			animInfo.fromX = fromCol;
			animInfo.toX = toCol;
			animInfo.fromY = fromRow;
			animInfo.toY = toRow;

			// do other pieces move
			if (pieceFrom % 10 == 6 && toCol - fromCol == 2) {
				// castling, king side
				animInfo.fromX2 = toCol + 1;
				animInfo.toX2 = toCol - 1;
				animInfo.fromY2 = toRow;
				animInfo.toY2 = toRow;
				// The second piece is id 14 or 24, matching the colour of the moving piece.
				animInfo.piece2 = BoardUtils.isWhitePiece(pieceFrom) ? 14 : 24;
			} else {
				if (pieceFrom % 10 == 6 && fromCol - toCol == 2) {
					// castling, queen side
					animInfo.fromX2 = toCol - 2;
					animInfo.toX2 = toCol + 1;
					animInfo.fromY2 = toRow;
					animInfo.toY2 = toRow;
					animInfo.piece2 = BoardUtils.isWhitePiece(pieceFrom) ? 14 : 24;
				} else {
					// no other movement
					animInfo.fromX2 = toCol;
					animInfo.toX2 = toCol;
					animInfo.fromY2 = toRow;
					animInfo.toY2 = toRow;
				}
			}

		} else {
			// Going back reverses the slide, so the piece travels from the to-square to the
			// from-square.
			animInfo.fromX = toCol;
			animInfo.toX = fromCol;
			animInfo.fromY = toRow;
			animInfo.toY = fromRow;

			// do other pieces move
			if (pieceFrom % 10 == 6 && toCol - fromCol == 2) {
				// castling, king side
				animInfo.fromX2 = toCol - 1;
				animInfo.toX2 = toCol + 1;
				animInfo.fromY2 = toRow;
				animInfo.toY2 = toRow;
				animInfo.piece2 = BoardUtils.isWhitePiece(pieceFrom) ? 14 : 24;
			} else {
				if (pieceFrom % 10 == 6 && fromCol - toCol == 2) {
					// castling, queen side
					animInfo.fromX2 = toCol + 1;
					animInfo.toX2 = toCol - 2;
					animInfo.fromY2 = toRow;
					animInfo.toY2 = toRow;
					animInfo.piece2 = BoardUtils.isWhitePiece(pieceFrom) ? 14 : 24;
				}
			}

		}
		// Starts the ValueAnimator at once.
		animInfo.startAnimation();


	}
	/**
	 * Theme index. Values below DARK_SQUARE_COLORS.length are plain themes, and higher ones are
	 * image themes.
	 */
	private int color;
	/**
	 * The square's diagonal length is divided by this to get the stripe spacing in drawGrid.
	 */
	private double strokeLines;
	private Context context;
	/**
	 * Stroke width for the grid-theme stripes.
	 */
	private int fritzStrokeWidth;
	private void init(Context context) {
		this.context = context;
		// The handler holds the view only weakly, through MessageHandler.
		handler = new MessageHandler(Looper.getMainLooper(),this);
		borderWidth = (int) context.getResources().getDimension(R.dimen.board_border);
		strokeLines = context.getResources().getInteger(R.integer.stroke_lines);
		fritzStrokeWidth = context.getResources().getInteger(R.integer.fritz_stroke_width);
		// fillPaint and strokePaint already exist from their field initialisers. initTextPaints
		// uses fontIndex, which is still 0 at this point.
		initPaints();
		fillPaint.setStyle(Paint.Style.FILL);
		strokePaint.setStyle(Paint.Style.STROKE);
	}
	private MessageHandler handler;
	private void drawMoveArrow(Canvas canvas, int startX,int startY,int destX,int destY) {
		// With no start square, or start equal to end, this outlines the selected square instead.
		if ((startX == -1 && startY == -1)||(startX == destX && startY == destY))
			drawSelectedSquare(canvas);
			
		else {
			arrowPath.reset();
			// Both ends start at square centres. The tip is then pulled back a quarter square
			// toward the start. For example, with pieceSize 80, from (0,0) to (0,3) the tip goes
			// from y 280 to 260.
			int delta = pieceSize / 2;
			arrowPaint.setStrokeWidth((float)(0.15 * pieceSize));
			int sx = startX * pieceSize + pieceSize - delta;
			int sy = startY * pieceSize + pieceSize - delta;
			int ex = destX * pieceSize + pieceSize - delta;
			int ey = destY * pieceSize + pieceSize - delta;
			// A direction is 1 when the start is larger, so adding it moves the tip back toward
			// the start.
			int ydir = sy > ey ? 1 : -1, xdir = sx > ex ? 1 : -1;

			if (sx == ex || sy == ey) {
				// line is horizontal or vertical
				// we only need to adjust one of movement
				if (sx == ex) {
					// line is vertical adjust y
					ey += ydir * (delta / 2);
				}
				if (sy == ey) {
					// line is horizontal adjust x
					ex += xdir * (delta / 2);
				}

			} else {
				// line is neither horizontal nor vertical
				// we need to adjust both x and y
				ex += xdir * (delta / 2);
				ey += ydir * (delta / 2);
			}
			arrowPath.moveTo(sx, sy);
			arrowPath.lineTo(ex, ey);
			drawArrowHead(arrowPath, ex, ey, sx, sy);
			canvas.drawPath(arrowPath, arrowPaint);
		}
	}

	private Paint arrowPaint;
	private Paint legalMovePaint;
	/**
	 * Each entry is a square number that squareToCoords turns into view [col,row] for the current
	 * flip. A dot of radius 0.12 * pieceSize is drawn at the square centre.
	 */
	private void drawLegalMoves(Canvas canvas, int[] legalMoves) {
		if(legalMoves != null) {
			int len = legalMoves.length;
			int circleRad = (int) (0.12 * pieceSize);
			int delta = pieceSize / 2; 
			for(int i=0; i < len; ++i) {
				int[] coords = PgnUtils.squareToCoords(legalMoves[i],flipped);
				int cx = coords[0] * pieceSize + delta;
				int cy = coords[1] * pieceSize + delta;
				canvas.drawCircle(cx,cy,circleRad,legalMovePaint);
			}
		}
	}

	private void applyAnimInfo(boolean isForward,Move moveThis, String fen) {
		// when move is applied
				if(moveThis != null && fen != null && pieces != null && !fen.equals(lastFen)) {
					lastFen = fen;
		        	byte[] pieceMap = PgnUtils.decodeBitboard(fen);
		        	logMessage("setaniminfo board "+Arrays.toString(pieceMap));
		        	// The decoded board is flipped along with the view, so the index to[1]*8+to[0]
		        	// matches the view coordinates.
		        	pieceMap = flipped?BoardUtils.flipBoard(pieceMap):pieceMap;
					int[] from = PgnUtils.squareToCoords(moveThis.getFromSquare(),flipped);
					int[] to = PgnUtils.squareToCoords(moveThis.getToSquare(), flipped);
					byte toEnd= pieces[to[1]*8+to[0]];
					// The animated id is taken from the destination square of the new position.
					prepareAnimation(from[0], from[1],to[0], to[1], pieceMap[to[1]*8+to[0]], isForward, toEnd);
				}
	}

	/**
	 * calculates text offset depending on image size and text size ( text char is always of size 1
	 */
	private float[] getTextOffset(Paint tPaint, String text, int wid, int hgt) {
		// Measures only the first character, so callers must pass a non-empty string. For example,
		// a 100x100 square with a 60 px glyph, 80 px tall, gives the offset (20, 10).
		float[] offset = new float[] {0, 0};
		Rect imageBounds = new Rect(0, 0, wid, hgt);
		RectF textBounds = new RectF(imageBounds);
		textBounds.right = tPaint.measureText(text, 0, 1);
		textBounds.bottom = tPaint.descent() - tPaint.ascent();
		offset[0] = (imageBounds.width() - textBounds.right) / 2f;
		offset[1] = (imageBounds.height() - textBounds.bottom) / 2f;
		return offset;
		
	}

	/**
	 * Maps piece ids 11 to 16 to 5 down to 0, and 21 to 26 to 11 down to 6. These index
	 * pieceBitmaps, so PIECE_RES must follow that order. Any other id returns -1 and is not
	 * drawn.
	 */
	public static int toImageIndex(int theId) {
		switch (theId) {
		case 11:
			return 5;
		case 12:
			return 4;
		case 13:
			return 3;
		case 14:
			return 2;
		case 15:
			return 1;
		case 16:
			return 0;
		case 21:
			return 11;
		case 22:
			return 10;
		case 23:
			return 9;
		case 24:
			return 8;
		case 25:
			return 7;
		case 26:
			return 6;
		default:
			return -1;
		}

	}

	/**
	 * Returns null both when there is no cache and when the key is missing.
	 */
	private BitmapDrawable getCachedDrawable(String key) {

		if(bitmapCache != null) {
			BitmapDrawable	cachedDrawable = bitmapCache.get(key);
			if(cachedDrawable != null) {
				return cachedDrawable;
			}			
		}

		return null;
	}

	/**
	 * Id 0 always passes. Type 0 hides every piece, type 2 keeps only isWhitePiece ids, type 3
	 * keeps only the others, and any other type shows all.
	 */
	private boolean shouldDrawPiece(int id, int drawPiecesType) {
		if (id == 0)
			return true;
		if (drawPiecesType == 0)
			return false;
		boolean isWhite = BoardUtils.isWhitePiece(id);
		if (drawPiecesType == 2 && !isWhite)
			return false;
		if (drawPiecesType == 3 && isWhite)
			return false;
		return true;
	}

	public static String[] getPieceLetters(int theId) {
		// Returns {fill glyph, outline glyph}. Id 0 gives empty strings, and unknown ids give
		// nulls, which the drawers skip.
		String fillGlyph = null, outlineGlyph = null;
		switch (theId) {
		case 0:
			outlineGlyph = "";
			fillGlyph = "";
			break;
		case 11:
			outlineGlyph = "p";
			fillGlyph = "o";
			break;
		case 12:
			outlineGlyph = "n";
			fillGlyph = "j";
			break;
		case 13:
			outlineGlyph = "b";
			fillGlyph = "i";
			break;
		case 14:
			outlineGlyph = "r";
			fillGlyph = "h";
			break;
		case 15:
			outlineGlyph = "q";
			fillGlyph = "g";
			break;
		case 16:
			outlineGlyph = "k";
			fillGlyph = "e";
			break;
		case 21:
			outlineGlyph = "o";
			fillGlyph = "p";
			break;
		case 22:
			outlineGlyph = "m";
			fillGlyph = "j";
			break;
		case 23:
			outlineGlyph = "v";
			fillGlyph = "i";
			break;
		case 24:
			outlineGlyph = "t";
			fillGlyph = "h";
			break;
		case 25:
			outlineGlyph = "w";
			fillGlyph = "g";
			break;
		case 26:
			outlineGlyph = "l";
			fillGlyph = "e";
			break;
		}
		return new String[] { fillGlyph, outlineGlyph };
	}
	/**
	 * Colours for the highlight, last-move, arrow and legal-move paints are set later by
	 * updatePaintColors. Stroke widths are set at draw time.
	 */
	private void initPaints() {
		initTextPaints();
		highlightPaint = new Paint();
		highlightPaint.setStyle(Paint.Style.STROKE);
		highlightPaint.setAntiAlias(true);
		lastMovePaint=new Paint();
		lastMovePaint.setStyle(Paint.Style.STROKE);
		lastMovePaint.setAntiAlias(true);	
		selectedPaint = new Paint();
		selectedPaint.setColor(0xFFE400E4);
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setAntiAlias(true);
		arrowPaint = new Paint();
		arrowPaint.setStyle(Paint.Style.STROKE);
		arrowPaint.setAntiAlias(true);
		coordinatePaint = new Paint();
		coordinatePaint.setColor(0xFF000000);
		coordinatePaint.setStyle(Paint.Style.FILL);
		coordinatePaint.setAntiAlias(true);
		legalMovePaint = new Paint();
		legalMovePaint.setStyle(Paint.Style.FILL);
		legalMovePaint.setAntiAlias(true);
		
	}
	private void drawImagePiece(Canvas canvas, int x, int y, int pieceId) {
		// y is the square's bottom edge, so the rectangle is lifted by pieceSize. For example,
		// (200,300) with size 100 draws into (200,200)-(300,300).
		int index = toImageIndex(pieceId);
		if(index != -1) {
			Rect destRect = new Rect(0, 0, pieceSize, pieceSize);
			destRect.offset(x, y - pieceSize);
			canvas.drawBitmap(pieceBitmaps[index],null,destRect, whitePaint);
		}
		
	}
	private void initTextPaints() {
		// All four text paints share one typeface from FONT_FILES[fontIndex]. New paints lose
		// their text size, so it is applied again once pieceSize is known.
		Typeface typeface = FontLoader.loadTypeface(getContext(), BoardTheme.FONT_FILES[fontIndex]);
		grayPaint = new Paint();
		grayPaint.setAntiAlias(true);
		grayPaint.setTypeface(typeface);
		grayPaint.setColor(Color.parseColor("#bab9b9"));
		grayPaint.setStyle(Paint.Style.STROKE);
		
		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setTypeface(typeface);
		whitePaint.setColor(0xFFFFFFFF);

		blackPaint = new Paint();
		blackPaint.setAntiAlias(true);
		blackPaint.setTypeface(typeface);
		blackPaint.setColor(0xFF000000);

		darkPieceTextPaint = new Paint();
		darkPieceTextPaint.setAntiAlias(true);
		darkPieceTextPaint.setTypeface(typeface);
		darkPieceTextPaint.setColor(0xFF000000);

		if(pieceSize > 0)
			setPieceSize(pieceSize);

	}
	private void drawArrow(Canvas canvas) {
		logMessage("drawArrow x " + selectedCol + " y " + selectedRow + " destX " + destRow + " destY " + destCol);
		// Here selectedCol and destCol give x, while selectedRow and destRow give y, as in
		// drawSelectedSquare. Nothing is drawn when both ends fall on the same square.
		if (!(selectedRow == destRow && selectedCol == destCol)) {
			// The plain line is 5% of a square thick and runs between the two square centres.
			int delta = pieceSize / 2;
			arrowPaint.setStrokeWidth((float)(0.05 * pieceSize));
			canvas
					.drawLine(selectedCol * pieceSize + pieceSize - delta, selectedRow * pieceSize + pieceSize
							- delta, destCol * pieceSize + pieceSize - delta, destRow * pieceSize + pieceSize
							- delta, arrowPaint);
		}
	}
	private void drawTextPiece(Canvas canvas,int x, int y, int pieceID) {

		String[] letters = getPieceLetters(pieceID);
		String symbolS = letters[0];
		String symbolL = letters[1];
		// The selected piece is drawn with a white fill and a blue outline. The paint's colour is
		// put back afterwards.
		if (pieceID == selectedPiece) {
			// get complimentary color

			if (letters[0] != null) {
				canvas.drawText(symbolS, x, y, whitePaint);
			}
			if (symbolL != null) {

				int savedColor = blackPaint.getColor();
				blackPaint.setColor(0xFF0000FF);
				canvas.drawText(symbolL, x, y, blackPaint);
				blackPaint.setColor(savedColor);
			}

		} else {
			boolean isBlackPiece = !BoardUtils.isWhitePiece(pieceID);
			Paint theP = isBlackPiece?darkPieceTextPaint:blackPaint;
			// Centres the outline glyph in the square. x moves right, and y moves up from the
			// bottom edge.
			if(symbolL != null && symbolL.length() > 0) {
				// lets set offsets separately
				float[] offsets = getTextOffset(theP, symbolL, pieceSize, pieceSize);
				x = (int) (x + offsets[0]);
				y = (int) (y - offsets[1]);
			}
			// Black ids draw a gray stroked outline first and then the dark glyph, so they stay
			// visible on dark squares. White ids draw a white fill under a black outline.
			if(isBlackPiece) {
				if (symbolL != null && symbolL.length() > 0) {
					canvas.drawText(symbolL, x, y,grayPaint);
					canvas.drawText(symbolL, x, y, darkPieceTextPaint);
				}
			} else {
				if (symbolS != null) {
					canvas.drawText(symbolS, x, y, whitePaint);
				}
				if (symbolL != null) {
					canvas.drawText(symbolL, x, y, blackPaint);
				}
			}
		}
	}
	private static final String TAG = "BaseBoardView";
	protected Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();
	private void drawGrid(Canvas canvas) {
		// Paints the board white, then draws 45-degree stripes n pixels apart. First it draws
		// lines from (0,d) to (d,0) while d grows, then it shifts both start points by n until
		// both pass the board edge.
		fillPaint.setColor(Color.WHITE);
		canvas.drawRect(0, 0, pieceSize * 8, pieceSize * 8, fillPaint);
		int delX = this.pieceSize;
		int delY = this.pieceSize;
		int limit = pieceSize * 8;

		// For example, pieceSize 100 and strokeLines 10 give n = (int)(141.42 / 10) = 14.
		int n = (int) (Math.sqrt(pieceSize * pieceSize + pieceSize * pieceSize) / strokeLines);
		fillPaint.setColor(darkSquare);
		fillPaint.setStrokeWidth(fritzStrokeWidth);
		int x0 = 0;
		int y0 = 0;
		while (y0 < limit || x0 < limit) {
			float[] pts = new float[] {x0, delY, delX, y0};
			canvas.drawLines(pts, fillPaint);
			if(delY > limit) {
				x0 += n;
				y0 += n;
				continue;
			}
			delX += n;
			delY += n;
		}
	}

	private int getWindowSize() {
		// Returns the shorter side of the display, or 300 when the context is not an Activity.
		DisplayMetrics dm = new DisplayMetrics();
		try {
			((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(dm);		
		}
		catch(ClassCastException e) {
		    return 300;
		}
		return Math.min(dm.widthPixels, dm.heightPixels);
	}

	/**
	 * Loads the piece images used by image piece styles
	 */
	private void setImagePieceStyle(int[] ids) {
		// Bitmap fonts use whitePaint only to draw bitmaps, so this paint has no typeface.
		whitePaint = new Paint();
		whitePaint.setAntiAlias(true);
		whitePaint.setColor(0xFFFFFFFF);
		if(pieceSize > 0)
			setPieceSize(pieceSize);

		pieceBitmaps = new Bitmap[ids.length];
		// Decodes in array order, so position i must be the image that toImageIndex maps to i.
		for (int i = 0; i < ids.length;i++) {
			int aId = ids[i];
			pieceBitmaps[i] = (BitmapFactory.decodeResource(getResources(), aId));
		}
	}
	/**
	 * Empty hook. setColor and setDrawCoordinates call it before a changed setting is stored.
	 */
	public void onSettingsChanged() {
		
	}
	protected void buildBoardBitmap(int width, int height) {

		// The key is "color-width", for example "3-800". A cached bitmap is reused only if it is
		// not recycled. Otherwise a new RGB_565 bitmap is made at the shorter screen side.
		if(width > 0 && height > 0) {
			BitmapDrawable cachedBitmap =
					getCachedDrawable(color+"-"+width);
			if(cachedBitmap != null) {
				Bitmap bmp = cachedBitmap.getBitmap();
				if(bmp != null && !bmp.isRecycled())
					boardBitmap = bmp;
			}
			else {
				int wsize = getWindowSize();
				boardBitmap = Bitmap.createBitmap(wsize, wsize, Bitmap.Config.RGB_565);
			}


			Canvas bitmapCanvas = new Canvas(boardBitmap);
			// pieceSize must be updated before drawSquares, which sizes every square from it.
			updateSquareSize();
			loadBoardImage(width, height);
			drawSquares(bitmapCanvas, color );
			if (drawCoordinates) {
				drawCoordinates(bitmapCanvas);				
			}
			// The bitmap is stored again under the same key after being painted.
			if(bitmapCache != null) {
				bitmapCache.put(color+"-"+width,
						new BitmapDrawable(getContext().getResources(),boardBitmap));
			}
		}
	}

	

	/**
	 * Draws nothing unless showSquareHighlight is set. squareHighlightType then picks the outline
	 * or the arrow.
	 */
	protected void drawHighlight(Canvas canvas) {
		if (showSquareHighlight) {
			if (squareHighlightType == 0) {
				drawSelectedSquare(canvas);
				if(showSquareBorder) {
					drawSquareBorder(canvas);
				}
			} else if (squareHighlightType == 1) {
				drawMoveArrow(canvas, highlightCol, highlightRow, selectedCol, selectedRow);
			}
		}
	}

	/**
	 * Image themes stretch boardDrawable over the whole view. Theme 5 draws stripes and then
	 * paints the squares where row and column parity match in white. Plain themes colour those
	 * squares light and the rest dark, so (0,0) is light.
	 */
	public void drawSquares(Canvas canvas, int themeId) {
		boolean isGridType = isSpecialType(themeId);
		if(imageStyle) {
			int x = viewWidth;
			int y = viewHeight;
			boardDrawable.setBounds(0, 0,x,y);
			boardDrawable.draw(canvas);
		}
		else if(isGridType) {
			drawGrid(canvas);
		}
		if(!imageStyle) {
			for (int row = 0; row < 8; row++) {
				for (int col = 0; col < 8; col++) {
					int left = col * pieceSize;
					int top = row * pieceSize;
					int right = col * pieceSize + pieceSize;
					int bottom = row * pieceSize + pieceSize;
					if(isGridType)
					{
						if((row & 1) != (col & 1))
							continue;
						fillPaint.setColor(Color.WHITE);
					}
					else
					{
						int theColor = ((row & 1) == (col & 1)) ? lightSquare : darkSquare;
						fillPaint.setColor(theColor);
					}
					canvas.drawRect(left, top, right, bottom, fillPaint);

				}
			}
		}

	}

	protected void drawPieceAt(Canvas canvas,int x, int y, int pieceID) {


		if (shouldDrawPiece(pieceID, drawPiecesType)) {
			// When isBitmapFont holds, pieces are drawn from bitmaps. Font 3 uses symbol glyphs,
			// and all others use letter glyphs.
			if(BoardUtils.isBitmapFont(fontIndex)) {
				drawImagePiece(canvas, x, y, pieceID);
			}
			else if(fontIndex == 3) {
				drawSymbolPiece(canvas,x, y, pieceID);
			}
			else {
				drawTextPiece(canvas,x, y, pieceID);
			}
		}
	}

	/**
	 * Passes x as the left edge and (row+1) * pieceSize as the bottom edge. A null board logs each
	 * square and draws nothing but the animation.
	 */
	public void drawPieces(Canvas canvas, byte[] board) {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				int x = col * pieceSize;
				if(board != null) {
					byte id = board[row * 8 + col];
					drawPieceAt(canvas, x, (row + 1) * pieceSize,id);
				}
				else {
					logMessage("board is null");
				}

			}
		}
		animInfo.drawAnimation(canvas);

	}

	/**
	 * Appends two barbs, each a third of a square long, to a path whose current point is the tip.
	 * moveTo returns to the tip between the two barbs.
	 */
	public void drawArrowHead(Path arrowPath, int tipX, int tipY, int tailX, int tailY) {

		int delta = pieceSize / 3;

		// tipX/tipY is the tip and tailX/tailY the start. Adding PI points phi back along the
		// shaft, so the two barbs, each pieceSize/3 long, spread at plus and minus theta from it.
		double phi = Math.atan2(tipY - tailY, tipX - tailX) + Math.PI;
		double theta = Math.PI / 7;

		double xf1 = tipX;
		double yf1 = tipY;

		// left corner of arrow
		arrowPath.lineTo((float) (xf1 + Math.cos(phi + theta) * delta), (float) (yf1 + Math.sin(phi + theta)
				* delta));
		arrowPath.moveTo(tipX, tipY);
		// right corner of arrow
		arrowPath.lineTo((float) (xf1 + Math.cos(phi - theta) * delta), (float) (yf1 + Math.sin(phi - theta)
				* delta));

	}

	/**
	 * Empty, so the logMessage calls here cost only the string building unless an override logs
	 * them.
	 */
	protected void logMessage(String message) {
	}

	/**
	 * Keeps the caller's array itself, so later changes, including the zeros an animation writes,
	 * show on the next draw.
	 */
	public void setPosition(byte[] new_position) {
		pieces = new_position;
		invalidate();
	}

	/**
	 * Only theme 5 uses the striped grid.
	 */
	public boolean isSpecialType(int selectedId) {
		if (selectedId == 5) {
			return true;
		}
		return false;
	}

	/**
	 * All highlight paints take the same colour. The arrow alpha of 160 must be set after
	 * setColor, because setColor replaces alpha.
	 */
	public void updatePaintColors() {
		String highlightColor = getSquareHighlightColor();
		highlightPaint.setColor(Color.parseColor(highlightColor));
		lastMovePaint.setColor(Color.parseColor(highlightColor));
		arrowPaint.setColor(Color.parseColor(highlightColor));
		arrowPaint.setAlpha(160);
		arrowPaint.setStrokeCap(Paint.Cap.ROUND);
		legalMovePaint.setColor(Color.parseColor(highlightColor));
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
	}

	protected Paint bitmapPaint;
	public Bitmap boardBitmap;
	protected void loadBoardImage(int width, int height) {
		if(width > 0 && height > 0) {
			// The image is picked by getColorIndex and cached under "resId-width". It is decoded
			// to fit, scaled to width x height, and the intermediate bitmap is recycled when
			// scaling made a new one.
			int drawableResId = boardImageIds[getColorIndex()];
			boolean loadedFromCache = false;
			BitmapDrawable cachedBitmap =
					getCachedDrawable(drawableResId+"-"+width);
			if(cachedBitmap != null) {
				boardDrawable = cachedBitmap;
				loadedFromCache = true;
			}
			if(!loadedFromCache) {
				Bitmap temp = BitmapScaler.decodeResource(getResources(), drawableResId,
						width, height, BitmapScaler.ScaleMode.FIT);
				Bitmap result = BitmapScaler.createScaledBitmap(temp, width, height, BitmapScaler.ScaleMode.FIT, true);
				boardDrawable = new BitmapDrawable(getResources(),result);
				if(bitmapCache != null) {
					bitmapCache.put(drawableResId+"-"+width, boardDrawable);
				}
				if(temp != result) {
					// temp not used, lets recycle
					if(temp != null && !temp.isRecycled()) temp.recycle();
				}
			}
		}
	}

	public void drawCoordinates(Canvas canvas) {
		// File letters a to h, char codes 97 to 104, sit along the bottom row at viewHeight - 1,
		// near each column's right edge. Rank digits sit at the left edge, a quarter square into
		// each row. Flipped reverses both orders. For example, size 100 and text size 25 put 'a'
		// at x 85.5.
		int viewHeight = getHeight();
		Rect bounds = new Rect();
		final String text = "h";
		coordinatePaint.getTextBounds(text,0,0, bounds);
		float fontAdjust = coordinatePaint.getTextSize()/2;
		if (flipped) {
			for (int i = 1, ch = 104; ch >= 97; ++i, --ch)
				canvas.drawText(String.valueOf((char) ch), i * pieceSize - fontAdjust - 2, viewHeight - 1, coordinatePaint);

			for (int i = 0, ch = 1; ch <= 8; ++i, ++ch)
				canvas.drawText(String.valueOf(ch), 0, (float) (i * pieceSize + pieceSize * 0.25d), coordinatePaint);
		}
		else {
			for (int i = 1, ch = 97; ch <= 104; ++i, ++ch)
				canvas.drawText(String.valueOf((char) ch), i * pieceSize - fontAdjust - 2, viewHeight - 1, coordinatePaint);
	
			for (int i = 0, ch = 8; ch >= 1; ++i, --ch)
				canvas.drawText(String.valueOf(ch), 0, (float) (i * pieceSize + pieceSize * 0.25d), coordinatePaint);
		}
	}

	public void drawSymbolPiece(Canvas canvas,int x, int y, int pieceID) {

		// Works like drawTextPiece, but takes its strings from BoardUtils.FILE_NAMES. Black ids
		// set only symbolL, so only the outline path draws them.
		String symbolS = null;
		String symbolL = null;
		// sets symbols by id
		switch (pieceID) {
		case 0:
			symbolS = "";
			symbolL = "";
			break;
		case 11:
			symbolS = BoardUtils.FILE_NAMES[6];
			symbolL = BoardUtils.FILE_NAMES[7];
			break;
		case 12:
			symbolS = BoardUtils.FILE_NAMES[2];
			symbolL = BoardUtils.FILE_NAMES[3];
			break;
		case 13:
			symbolS = BoardUtils.FILE_NAMES[0];
			symbolL = BoardUtils.FILE_NAMES[1];
			break;
		case 14:
			symbolS = BoardUtils.FILE_NAMES[10];
			symbolL = BoardUtils.FILE_NAMES[11];
			break;
		case 15:
			symbolS = BoardUtils.FILE_NAMES[8];
			symbolL = BoardUtils.FILE_NAMES[9];
			break;
		case 16:
			symbolS = BoardUtils.FILE_NAMES[4];
			symbolL = BoardUtils.FILE_NAMES[5];
			break;
		// black pieces
		case 21:
			symbolL = BoardUtils.FILE_NAMES[6];
			break;
		case 22:
			symbolL = BoardUtils.FILE_NAMES[2];
			break;
		case 23:
			symbolL = BoardUtils.FILE_NAMES[0];
			break;
		case 24:
			symbolL = BoardUtils.FILE_NAMES[10];
			break;
		case 25:
			symbolL = BoardUtils.FILE_NAMES[8];
			break;
		case 26:
			symbolL = BoardUtils.FILE_NAMES[4];
			break;
		}
		if (!textPrepared) {
			textPrepared = true;
		}
		if (pieceID == selectedPiece) {
			// get complimentary color

			if (symbolS != null) {
				canvas.drawText(symbolS, x, y, whitePaint);
			}
			if (symbolL != null) {
				int savedColor = blackPaint.getColor();
				blackPaint.setColor(0xFF0000FF);
				canvas.drawText(symbolL, x, y, blackPaint);
				blackPaint.setColor(savedColor);
			}

		} else {
			boolean blackPiece = !BoardUtils.isWhitePiece(pieceID);
			Paint dPaint = blackPiece?darkPieceTextPaint:blackPaint;

			if(symbolL != null && symbolL.length() > 0) {
				// lets set offsets separately
				float[] offsets = getTextOffset(dPaint, symbolL, pieceSize, pieceSize);
				x = (int) (x + offsets[0]);
				y = (int) (y - offsets[1]);
			}
			if(blackPiece) {
				if (symbolL != null && symbolL.length() > 0) {
					// draw an outline to separate from same color sqr
					canvas.drawText(symbolL, x, y, grayPaint);
					canvas.drawText(symbolL, x, y, darkPieceTextPaint);
				}
			} else {
				if (symbolS != null) {
					canvas.drawText(symbolS, x, y, whitePaint);
				}
				if (symbolL != null) {
					canvas.drawText(symbolL, x, y, blackPaint);
				}
			}
		}
	}
	/**
	 * highlights square when a piece is selected
	 */
	protected void drawSquareBorder(Canvas canvas) {
		lastMovePaint.setStrokeWidth((float)(0.05 * pieceSize));
		canvas.drawRect(highlightCol * pieceSize + 1, highlightRow * pieceSize + 1, (highlightCol + 1)
						* pieceSize - 1, highlightRow * pieceSize + pieceSize - 1,
				lastMovePaint);
	}
	/**
	 * Same pixel convention as drawPieceAt: x is the left edge and y the bottom edge.
	 */
	void drawFloatingPiece(Canvas canvas, int x, int y,int id) {
		drawPieceAt(canvas,x,y,id);
	}

	protected void drawSelectedSquare(Canvas canvas) {
		highlightPaint.setStrokeWidth((float)(0.05 * pieceSize));

		int left = selectedCol * pieceSize + 1;
		int top = selectedRow * pieceSize +1 ;
		int right = (selectedCol + 1) * pieceSize - 1;
		int bottom = selectedRow * pieceSize + pieceSize - 1;
		canvas.drawRect(selectedCol * pieceSize + 1, selectedRow * pieceSize + 1, (selectedCol + 1)
				* pieceSize - 1, selectedRow * pieceSize + pieceSize - 1,
				highlightPaint);
		// For example, alpha 200 reaches 255 in three steps of 20, each redrawing only the square
		// plus a 10 px margin after 50 ms.
		if(highlightAlpha < 255) {
			int steps = 20;
			highlightAlpha += steps;
			highlightAlpha = Math.min(highlightAlpha,255);
			highlightPaint.setAlpha(highlightAlpha);
			postInvalidateDelayed(50, left - 10, top - 10, right + 10,
					bottom + 10);
		}
	}

	/**
	 * A null array still sets the flag, but drawLegalMoves skips null.
	 */
	public void setLegalMoves(int[] legalMoves) {
		hasLegalMoves = true;
		this.legalMoves = legalMoves;
        invalidate();
	}

	private int[] legalMoves;
	/**
	 * The accessibility helper handles hover first. Only unhandled events reach the default
	 * dispatch.
	 */
	@Override
	@TargetApi(14)
	public boolean dispatchHoverEvent(MotionEvent event) {
		if (hoverHelper != null && hoverHelper.dispatchHoverEvent(event)) {
			return true;
		}
		return super.dispatchHoverEvent(event);
	}
	/**
	 * Read by drawLegalMoves, applyAnimInfo and drawCoordinates. The labels change only when the
	 * board bitmap is repainted.
	 */
	private boolean flipped;

	public void setCursorFade(boolean fade) {
		this.cursorFade = fade;
	}
	public String getBorderColor() {
		if(imageStyle) return borderColors[getColorIndex()];
		return BoardTheme.BORDER_COLORS[color];
	}
	public int getColor() {
		return color;
	}
	/**
	 * Image themes are numbered after the plain ones. This assumes PLAIN_THEMES and
	 * DARK_SQUARE_COLORS have the same length, so the first image theme maps to 0.
	 */
	protected int getColorIndex() {
		return imageStyle ? color- BoardTheme.PLAIN_THEMES.length:color;
	}
	public boolean getDrawCoordinates() {
		return drawCoordinates;
	}
	protected String getSquareHighlightColor() {
		if(imageStyle) return squareHighlightColors[getColorIndex()];
		return highlight;
	}
	public int getSquareHighlightType() {
		return squareHighlightType;
	}

	public String getVeryLightColor() {
		if(imageStyle) return veryLightColors[getColorIndex()];
		return BoardTheme.VERY_LIGHT_COLORS[color];
	}
	/**
	 * Draws in this order: board bitmap, pieces with the animated one on top, highlight, legal
	 * dots, arrow, floating piece. boardBitmap must already exist, since it is built in
	 * onSizeChanged.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		if(rotated) {
			canvas.save();
			canvas.rotate(180f,getWidth()/2,getHeight()/2);
		}
		super.onDraw(canvas);
		animInfo.markTime();
		
		canvas.drawBitmap(boardBitmap,0,0,bitmapPaint);
		drawPieces(canvas, pieces);
		drawHighlight(canvas);
		if(hasLegalMoves) {
			drawLegalMoves(canvas,legalMoves);
		}
		if(showArrow)
			drawArrow(canvas);
		if(cursorVisible)
			drawFloatingPiece(canvas,cursorX,cursorY,cursorPiece);
		if(rotated) {
			canvas.restore();
		}
	}
	
	/**
	 * Snaps to the largest multiple of 8 that fits both sides. For example, 1000x820 gives squares
	 * of min(125,102) = 102, so the view is 816x816.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int dimension = getMeasuredWidth() / 8;
		int heightDimension = getMeasuredHeight() / 8;
		int smallestDimension = Math.min(dimension, heightDimension);
		setMeasuredDimension(smallestDimension*8, smallestDimension*8);
		viewWidth = getMeasuredWidth();
		viewHeight = getMeasuredHeight();
		if(dimensionListener != null) {
			dimensionListener.onBoardSizeChanged(viewHeight + (2 * borderWidth), viewWidth);
		}
	}

	/**
	 * Also repaints the existing bitmap when the size changes, but keeps the bitmap itself.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		if(!sizeInitialized) {
			buildBoardBitmap(w, h);
			sizeInitialized = true;
		}
		else {
			Canvas bitmapCanvas = new Canvas(boardBitmap);
			updateSquareSize();
			drawSquares(bitmapCanvas,color );
			if (drawCoordinates) {
				drawCoordinates(bitmapCanvas);				
			}
		}
	}
	/**
	 * Squares are whole pixels, so up to 7 px of a dimension can go unused.
	 */
	protected void updateSquareSize() {
		pieceSize = (Math.min(viewWidth/8, viewHeight/8));
		setPieceSize(pieceSize);
		logMessage("msquaresize "+ pieceSize + "" + " width " + viewWidth  +" height " + viewHeight );
	}
	/**
	 * A theme past all plain and image themes falls back to 0. The board bitmap is then rebuilt
	 * and the paint colours are refreshed.
	 */
	@Override
	public void setColor(int theme) {
		if(boardBitmap != null && color != theme)
			onSettingsChanged();
		if(theme >= BoardTheme.DARK_SQUARE_COLORS.length + boardImageIds.length) theme = 0;
		
		color = theme;
		if(color < BoardTheme.DARK_SQUARE_COLORS.length) {
			darkSquare = BoardTheme.DARK_SQUARE_COLORS[color];
			lightSquare = BoardTheme.LIGHT_SQUARE_COLORS[color];
			imageStyle = false;
		}
		else {
			imageStyle = true;
		}
		int w = viewWidth;
		int h = viewHeight;
		buildBoardBitmap(w, h);
		updatePaintColors();
	}


	public void setDimensionChangeListener(DimensionChangeListener listener) {
		this.dimensionListener = listener;
	}
	
	/**
	 * Only stores the flag. The labels change when the board bitmap is next repainted.
	 */
	public void setDrawCoordinates(boolean drawCoordinates) {
		if(drawCoordinates != this.drawCoordinates)
			onSettingsChanged();

		this.drawCoordinates = drawCoordinates;
	}


	private boolean textPrepared;
	/**
	 * Shared highlight colour for plain themes, parsed by updatePaintColors.
	 */
	protected static String highlight = "#700202";
	private boolean drawCoordinates;
	public void setDrawPiecesType(int type) {
		this.drawPiecesType = type;
	}
	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}


	/**
	 * When AppUtils.getConsentFlag returns true, font 4 is used whatever is passed.
	 */
	public void setFont(int font) {
		fontIndex = AppUtils.getConsentFlag(context) ?
				4:font;

		if(BoardUtils.isBitmapFont(fontIndex)) {
			setImagePieceStyle(BoardTheme.PIECE_RES);
		}
		else
			initTextPaints();
	}

	/**
	 * Negative values become 100, values from 1 to 250 are kept, and 0 or anything above 250
	 * becomes 250. For example, 400 becomes 250.
	 */
	public void setPieceAnimationDuration(int duration) {
		if (duration < 0)
			duration = 100;
		else if (duration > 0 && duration <= 250)
			;
		else {
			pieceAnimationDuration = 250;
			return;
		}

		pieceAnimationDuration = duration;
	}
	/**
	 * Text fonts: coordinates get a quarter square, and fonts 1 and up lose 6 px. The stroke is
	 * 4.5% of the size, and dark and gray text shrink by the stroke. For example, 100 with font 2
	 * gives 25, 94, a stroke of 4 and 90.
	 */
	public void setPieceSize(float pieceSize) {
		Paint fPaint;
		if(BoardUtils.isBitmapFont(fontIndex)) {
			fPaint = whitePaint;
		}
		else {
			coordinatePaint.setTextSize(pieceSize/4);
			if (fontIndex >= 1)
				pieceSize = pieceSize - 6;
			whitePaint.setTextSize(pieceSize);
			blackPaint.setTextSize(pieceSize);
			pieceStrokeWidth =(int) (pieceSize * 0.045);
			grayPaint.setStrokeWidth(pieceStrokeWidth);
			pieceSize = pieceSize - pieceStrokeWidth;
			darkPieceTextPaint.setTextSize(pieceSize);
			fPaint = grayPaint;
		}
		fPaint.setTextSize(pieceSize);
	}

	public void setSquareHighlightType(int type) {
		this.squareHighlightType = type;
		invalidate();
	}
}
