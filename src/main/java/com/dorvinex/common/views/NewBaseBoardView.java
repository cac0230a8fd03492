/*
 * Draws an eight-by-eight board with pieces, selection and hint frames, a move arrow, coordinate
 * labels and an animation of up to two moving pieces. Each onDraw refreshes the animator clock,
 * recomputes square and border sizes from the view size, resolves colors from the current scheme,
 * then paints background, squares, static pieces, animated pieces and overlays in that order.
 * Callers drive it through public fields and setters: setPieces, setSelection, setSelectionAndHint
 * and clearSelection call invalidate, while setColor, setFlipped, setFont and setSelectionQuietly
 * leave the redraw to the caller. Pieces are drawn either as font glyphs or, in font mode 4, as
 * bitmaps.
 */
package com.dorvinex.common.views;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.ExploreByTouchHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dorvinex.common.AppUtils;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.R;
import com.dorvinex.common.util.BoardUtils;

import java.util.Arrays;

public class NewBaseBoardView extends AbstractBoardView {

    private static final String TAG = "NewBaseBoardView";

    /**
     * Selection and hint color for plain schemes; wood schemes take theirs from highlightColors
     * instead. Being static, a change applies to every instance.
     */
    protected static String highlightColor = "#700202";
    /**
     * One animator per view; drawBoard asks it which squares to leave empty and then has it paint
     * the moving pieces.
     */
    protected MoveAnimator animator;
    protected Paint outlinePaint;
    /**
     * Fonts and paints
     */
    protected Paint blackTextPaint;
    protected Paint bitmapPaint;
    protected Paint whitePieceTextPaint;
    protected Paint blackPieceTextPaint;
    /**
     * Index into BoardTheme.FONT_FILES for glyph drawing; the value 4 switches drawPieceAt to
     * bitmaps. It is still 0 when the constructor builds the first text paints.
     */
    public int fontMode;
    protected Paint squarePaint = new Paint();
    protected Paint backgroundPaint = new Paint();
    protected Paint borderPaint = new Paint();
    protected int lightSquareColor;
    protected int darkSquareColor;
    protected boolean useWoodTheme;
    public ExploreByTouchHelper hoverHelper;
    protected Paint hintPaint;
    protected Paint selectionPaint;
    /**
     * Current scheme index; values below DARK_SQUARE_COLORS.length are plain color schemes, larger
     * ones select the wood theme (see setColor and getColorIndex).
     */
    private int colorScheme = 2;
    private final int defaultColor = 0xFFFFFF00;
    private LinearGradient gradient;
    /**
     * Divisor that turns a square's diagonal length into the spacing of the hatching lines in
     * drawGrid; read once from resources.
     */
    private final double strokeLines;
    private final int strokeWidth;
    /**
     * Alpha of the selection frame; drawSelection raises it in steps of 20 up to 255 to fade the
     * frame in.
     */
    private int highlightAlpha;
    private Bitmap[] pieceBitmaps;
    /**
     * Selected square as screen column and row, 0 to 7; also the arrow's start. hintX/hintY and
     * destX/destY use the same units.
     */
    public int selectedX;
    public int selectedY;
    public int hintX;
    public int hintY;
    public int destX;
    public int destY;
    public Paint frameHighlightPaint;
    public Paint coordinatePaint;
    public boolean hasSelection;
    public boolean hasHint;
    public boolean showArrow;
    public boolean showCoordinates;
    public int borderWidth;
    public int tinyBorderWidth;
    /**
     * Posts each next animation frame's invalidate on the main thread.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Context context;
    private boolean cursorFade;
    private boolean flipped;
    private Paint arrowPaint;
    /**
     * Wood board images, indexed by getColorIndex in drawBoard.
     */
    public static final int[] woodDrawables = {
            R.drawable.fcwoodmin2
    };

    /**
     * Reads the stroke settings, then builds all paints before any draw; text sizes stay at their
     * defaults until computeLayout calls setPieceSize on the first onDraw.
     */
    public NewBaseBoardView(Context context, AttributeSet attr) {
        super(context, attr);
        animator = new MoveAnimator();
        this.context = context;
        strokeLines = context.getResources().getInteger(R.integer.stroke_lines);
        strokeWidth = context.getResources().getInteger(R.integer.fritz_stroke_width);
        initPaints();
        squarePaint.setStyle(Paint.Style.FILL);
    }

    /**
     * Draws one piece as font glyphs with (x, y) as the square's left edge and bottom edge. Codes
     * 11 to 16 and 21 to 26 each map to a primary and a secondary letter; any other code leaves
     * both null and draws nothing. Pieces BoardUtils.isWhitePiece accepts are layered: the
     * secondary glyph in the light bitmapPaint, then the primary in black on top. Others draw the
     * primary twice, a 3-pixel light outline stroke and then a black fill.
     */
    private void drawPieceText(Canvas canvas, float x, float y, int piece) {
        String firstLetter = null, secondLtr = null;
        switch (piece) {
            case 11:
                firstLetter = "p";
                secondLtr = "o";
                break;
            case 12:
                firstLetter = "n";
                secondLtr = "j";
                break;
            case 13:
                firstLetter = "b";
                secondLtr = "i";
                break;
            case 14:
                firstLetter = "r";
                secondLtr = "h";
                break;
            case 15:
                firstLetter = "q";
                secondLtr = "g";
                break;
            case 16:
                firstLetter = "k";
                secondLtr = "e";
                break;

            case 21:
                firstLetter = "o";
                secondLtr = "p";
                break;
            case 22:
                firstLetter = "m";
                secondLtr = "j";
                break;
            case 23:
                firstLetter = "v";
                secondLtr = "i";
                break;
            case 24:
                firstLetter = "t";
                secondLtr = "h";
                break;
            case 25:
                firstLetter = "w";
                secondLtr = "g";
                break;
            case 26:
                firstLetter = "l";
                secondLtr = "e";
                break;
        }
        if (BoardUtils.isWhitePiece(piece)) {
            if (secondLtr != null) {
                float[] offsets = measureTextOffset(bitmapPaint, secondLtr, pieceSize, pieceSize);
                canvas.drawText(secondLtr, x + offsets[0], y - offsets[1], bitmapPaint);
            }
            if (firstLetter != null) {
                float[] offsets = measureTextOffset(blackPieceTextPaint, firstLetter, pieceSize, pieceSize);
                canvas.drawText(firstLetter, x + offsets[0], y - offsets[1], blackPieceTextPaint);
            }
        } else if (firstLetter != null) {
            float[] offsets = measureTextOffset(blackTextPaint, firstLetter, pieceSize, pieceSize);
            canvas.drawText(firstLetter, x + offsets[0], y - offsets[1], outlinePaint);
            canvas.drawText(firstLetter, x + offsets[0], y - offsets[1], blackTextPaint);
        }
    }

    /**
     * Returns half the horizontal and vertical slack left when one glyph sits in a width-by-height
     * box: only the first character of text is measured, and the height is the font's descent
     * minus ascent. For width 93 and a glyph 53 wide, xy[0] is 20; callers add xy[0] to x and
     * subtract xy[1] from the baseline.
     */
    private float[] measureTextOffset(Paint paint, String text, int width, int height) {
        float[] xy = new float[]{0, 0};
        Rect p = new Rect(0, 0, width, height);
        RectF r = new RectF(p);
        r.right = paint.measureText(text, 0, 1);
        r.bottom = paint.descent() - paint.ascent();
        xy[0] = (p.width() - r.right) / 2f;
        xy[1] = (p.height() - r.bottom) / 2f;
        return xy;
    }

    /**
     * Maps codes 11 to 16 to pieceBitmaps indices 5 down to 0 and codes 21 to 26 to 11 down to 6;
     * other codes draw nothing. loadPieceBitmaps must have filled pieceBitmaps before this runs.
     */
    private void drawPieceBitmap(Canvas canvas, int xcrd, int ycrd, int piece) {
        int i = -1;
        switch (piece) {
            case 11:
                i = 5;
                break;
            case 12:
                i = 4;
                break;
            case 13:
                i = 3;
                break;
            case 14:
                i = 2;
                break;
            case 15:
                i = 1;
                break;
            case 16:
                i = 0;
                break;

            case 21:
                i = 11;
                break;
            case 22:
                i = 10;
                break;
            case 23:
                i = 9;
                break;
            case 24:
                i = 8;
                break;
            case 25:
                i = 7;
                break;
            case 26:
                i = 6;
                break;

        }
        if (i != -1) {
            Rect dst = new Rect(0, 0, pieceSize, pieceSize);
            // ycrd is the square's bottom edge, so the pieceSize square is shifted up to start at
            // its top.
            dst.offset(xcrd, ycrd - pieceSize);
            canvas.drawBitmap(pieceBitmaps[i], null, dst, bitmapPaint);
        }
    }

    /**
     * The three frame paints stroke outlines; their widths are set per draw from pieceSize, and
     * the selection and hint colors are set in each onDraw from the scheme.
     */
    private void initPaints() {
        initTextPaints();
        selectionPaint = new Paint();
        selectionPaint.setStyle(Paint.Style.STROKE);
        selectionPaint.setAntiAlias(true);
        hintPaint = new Paint();
        hintPaint.setStyle(Paint.Style.STROKE);
        hintPaint.setAntiAlias(true);
        frameHighlightPaint = new Paint();
        frameHighlightPaint.setColor(Color.parseColor("#FFE400E4"));
        frameHighlightPaint.setStyle(Paint.Style.STROKE);
        frameHighlightPaint.setAntiAlias(true);

        arrowPaint = new Paint();
        arrowPaint.setColor(Color.parseColor("#7c4202"));
        arrowPaint.setStyle(Paint.Style.STROKE);
        arrowPaint.setAntiAlias(true);

        coordinatePaint = new Paint();
        coordinatePaint.setColor(Color.WHITE);
        coordinatePaint.setStyle(Paint.Style.FILL);
        coordinatePaint.setAntiAlias(true);

        backgroundPaint.setStyle(Paint.Style.FILL);
        borderPaint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Replaces bitmapPaint, then re-applies text sizes if a layout has already run, since a fresh
     * Paint has the default size; then decodes one bitmap per BoardTheme.PIECE_RES entry, keeping
     * their order for drawPieceBitmap's indices.
     */
    private void loadPieceBitmaps() {
        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setColor(Color.parseColor("#FFFFFFFF"));
        if (pieceSize > 0)
            setPieceSize(pieceSize);
        pieceBitmaps = new Bitmap[BoardTheme.PIECE_RES.length];
        for (int i = 0; i < BoardTheme.PIECE_RES.length; i++) {
            int res = BoardTheme.PIECE_RES[i];
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), res);
            pieceBitmaps[i] = bitmap;
        }
    }

    /**
     * Rebuilds every glyph paint with the typeface for the current fontMode; sizes stay default
     * until setPieceSize runs. bitmapPaint and whitePieceTextPaint share one light color,
     * blackPieceTextPaint and blackTextPaint are black, and outlinePaint strokes a 3-pixel light
     * edge.
     */
    private void initTextPaints() {
        Typeface font = FontLoader.loadTypeface(getContext(), BoardTheme.FONT_FILES[fontMode]);
        outlinePaint = new Paint();
        outlinePaint.setAntiAlias(true);
        outlinePaint.setTypeface(font);
        outlinePaint.setColor(Color.parseColor("#d7d7d7"));
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeWidth(3f);

        bitmapPaint = new Paint();
        bitmapPaint.setAntiAlias(true);
        bitmapPaint.setTypeface(font);
        bitmapPaint.setColor(Color.parseColor("#eceaea"));

        blackPieceTextPaint = new Paint();
        blackPieceTextPaint.setAntiAlias(true);
        blackPieceTextPaint.setTypeface(font);
        blackPieceTextPaint.setColor(Color.parseColor("#FF000000"));

        whitePieceTextPaint = new Paint();
        whitePieceTextPaint.setAntiAlias(true);
        whitePieceTextPaint.setTypeface(font);
        whitePieceTextPaint.setColor(Color.parseColor("#eceaea"));

        blackTextPaint = new Paint();
        blackTextPaint.setAntiAlias(true);
        blackTextPaint.setTypeface(font);
        blackTextPaint.setColor(Color.parseColor("#FF000000"));
    }

    /**
     * Wood schemes pick from borderColors by getColorIndex, plain ones from
     * BoardTheme.BORDER_COLORS by the raw scheme.
     */
    private String getBorderColor() {
        return useWoodTheme ?
                borderColors[getColorIndex()] :
                BoardTheme.BORDER_COLORS[colorScheme];
    }

    /**
     * Indexed by getColorIndex in wood mode, in step with highlightColors.
     */
    public static final String[] borderColors = {
            "#653615", "#2c8775", "#884c13", "#312c25", "#53463e", "#a9a8a8",
            "#bd7857", "#81686c", "#363f3e", "#6b2529"};
    public static final String[] highlightColors = {
            "#ffffff", "#ff0202", "#52d600", "#52d600", "#52d600",
            "#700202", "#52d600", "#ff0202", "#9affff", "#a8cecf"};

    private String getSquareHighlightColor() {
        return useWoodTheme ?
                highlightColors[getColorIndex()] :
                highlightColor;
    }

    /**
     * All wood schemes share one tiny-border color; plain schemes look theirs up by scheme.
     */
    private String getTinyBorderColor() {
        return useWoodTheme ?
                "#dfc9c9" :
                BoardTheme.TINY_BORDER_COLORS[colorScheme];
    }


    /*----Modifiers--------*/
    public void setSelection(int col, int row) {
        // A -1 in either clears the selection, and any hint is always dropped.
        hasHint = false;
        if (col != -1 && row != -1) {
            this.selectedX = col;
            this.selectedY = row;
            hasSelection = true;
            // cursorFade is one-shot: it starts this selection's frame fully transparent so
            // drawSelection fades it in, then is cleared, so later selections appear at full
            // alpha.
            if (cursorFade) {
                highlightAlpha = 0;
                cursorFade = false;
            } else {
                highlightAlpha = 255;
            }
            selectionPaint.setAlpha(highlightAlpha);
        } else {
            hasSelection = false;
        }
        invalidate();
    }

    /**
     * Unlike setSelection, this leaves highlightAlpha and cursorFade alone and can set a hint; -1
     * in either coordinate of a pair clears that part.
     */
    public void setSelectionAndHint(int hintX, int hintY, int selectedX, int selectedY) {
        if (selectedX != -1 && selectedY != -1) {
            this.selectedX = selectedX;
            this.selectedY = selectedY;
            hasSelection = true;
        } else {
            hasSelection = false;
        }
        if (hintX != -1 && hintY != -1) {
            this.hintX = hintX;
            this.hintY = hintY;
            hasHint = true;
        } else {
            hasHint = false;
        }
        invalidate();
    }

    /**
     * Draws file letters along the bottom border and rank numbers down the left border, both
     * reversed when flipped. Letters start at x = pieceSize * x - pieceSize / 2 + borderWidth with
     * the baseline a quarter of borderWidth above the bottom; numbers start at the offset that
     * centers "8" in the border, one square apart from pieceSize / 2 + borderWidth. With pieceSize
     * 93 and borderWidth 28, "a" goes at x 74.5 and "8" at y 74.5.
     */
    public void drawCoordinates(Canvas canvas) {
        Rect bounds = new Rect();
        coordinatePaint.getTextBounds("g", 0, 0, bounds);
        float w = coordinatePaint.getTextSize() / 2f;
        float[] bonusxy18 = measureTextOffset(coordinatePaint, "8", borderWidth, pieceSize);
        float[] ah = measureTextOffset(coordinatePaint, "h", pieceSize, borderWidth);
        log("borderwidth " + borderWidth + " charwidth " + w + " bonusxy18 " + Arrays.toString(bonusxy18) + " ah " + Arrays.toString(ah) + " isflipped " + flipped);
        double bonusX = pieceSize * .5;
        float extratop = (float) bonusX + borderWidth;
        if (flipped) {
            int x = 1;
            for (int i = 'h'; i >= 'a'; i--, x++) {
                canvas.drawText(String.valueOf((char) (i)), (float) (pieceSize * x - bonusX + borderWidth), getHeight() - borderWidth / 4, coordinatePaint);
            }
            int y = 0;
            for (int i = 1; i <= 8; i++, y++) {
                canvas.drawText(String.valueOf(i), bonusxy18[0], y * pieceSize + extratop, coordinatePaint);
            }
        } else {
            int x = 1;
            for (int i = 'a'; i <= 'h'; i++, x++) {
                canvas.drawText(String.valueOf((char) (i)), (float) (pieceSize * x - bonusX + borderWidth), getHeight() - borderWidth / 4, coordinatePaint);
            }
            int y = 0;
            for (int i = 8; i >= 1; i--, y++) {
                canvas.drawText(String.valueOf(i), bonusxy18[0], y * pieceSize + extratop, coordinatePaint);
            }
        }


    }

    /**
     * Fills the board area, then draws parallel diagonal lines in the dark square color, each from
     * the left edge at startY to the top edge at endX, spaced by a square's diagonal divided by
     * strokeLines. While startY is within the board both ends slide down and right; once startY
     * passes the bottom, startX and endY advance instead, sweeping toward the bottom-right corner
     * until both reach size.
     */
    protected void drawGrid(Canvas canvas, int translateX) {
        int startY = pieceSize + translateX - 4, endX = pieceSize + translateX - 4;
        int size = pieceSize * 8 + translateX;
        int diff = (int) (Math.sqrt(pieceSize * pieceSize + pieceSize * pieceSize) / strokeLines);
        squarePaint.setColor(darkSquareColor);
        squarePaint.setStrokeWidth(strokeWidth);
        float left = translateX;
        canvas.drawRect(left, left, left + pieceSize * 8, pieceSize * 8 + translateX, bitmapPaint);
        int startX = translateX, endY = translateX;
        // diagonal hatching lines across the board area
        while (endY < size || startX < size) {
            canvas.drawLines(new float[]{startX, startY, endX, endY}, squarePaint);
            if (startY > size) {
                startX += diff;
                endY += diff;
            } else {
                endX += diff;
                startY += diff;
            }
        }
    }

    /**
     * (xcrd, ycrd) is the target square's left edge and bottom edge; both drawing paths use this
     * convention.
     */
    protected void drawPieceAt(Canvas canvas, int xcrd, int ycrd, int piece) {
        // font mode 4 draws pieces from bitmaps
        if (fontMode == 4) {
            drawPieceBitmap(canvas, xcrd, ycrd, piece);
        } else {
            drawPieceText(canvas, xcrd, ycrd, piece);
        }
    }

    /**
     * scheme is only tested against 5 via isHatchedBoard; onDraw passes colorScheme, so scheme 5
     * gets the hatched board. board is row-major, read as board[row * 8 + col], with 0 for an
     * empty square.
     */
    public void drawBoard(Canvas canvas, byte[] board, int scheme) {
        // The drawRoundRect overload taking plain coordinates needs API 21, so older devices get
        // square corners. The radius is borderWidth / 1.8, e.g. 15 for a 28-pixel border.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            int radius = (int) (borderWidth / 1.8);
            canvas.drawRoundRect(0, 0, getWidth(), getHeight(), radius, radius, backgroundPaint);
        } else {
            canvas.drawRect(0, 0, getWidth(), getHeight(), backgroundPaint);
        }
        //main border
        canvas.drawRect(borderWidth, borderWidth, getWidth() - borderWidth, getHeight() - borderWidth, borderPaint);

        int panelWidth = pieceSize * 8;
        // Centers the 8-square panel; with width 800 and pieceSize 93 the panel is 744 wide and
        // translateX is 28. Square fills use translateX on both axes, while pieces use tranY
        // vertically.
        int translateX = (getWidth() - panelWidth) / 2;
        int tranY = (getHeight() - panelWidth) / 2;
        log("msquaresize " + pieceSize + " sqwidth " + panelWidth + " getwidth " + getWidth() + " translate " + translateX + " tranY " + tranY + " borderwidth " + borderWidth + " tinywidth " + tinyBorderWidth);
        boolean patternedBoard = isHatchedBoard(scheme);
        if (patternedBoard) {
            drawGrid(canvas, translateX);
        }

        // In wood mode one drawable covers the inset board area and the per-square fills below are
        // skipped.
        if (useWoodTheme) {
            int x2 = getWidth() - translateX, y2 = getHeight() - translateX;
            Drawable drawable = getResources().getDrawable(woodDrawables[getColorIndex()]);
            drawable.setBounds(translateX, translateX, x2, y2);
            drawable.draw(canvas);
        }

        // i is the row and j the column; a square is light when both have the same parity, so the
        // top-left square (0, 0) is light.
        for (int i = 0; i < 8; i++) {
            for (int j = 0; j < 8; j++) {
                int xcrd = j * pieceSize + translateX;
                if (!useWoodTheme) {
                    int ycrd = i * pieceSize + translateX;
                    int x2 = pieceSize + xcrd, y2 = pieceSize + ycrd;
                    boolean fillSquare = true;
                    // Hatched schemes fill only the same-parity squares white and leave the rest
                    // showing drawGrid's lines.
                    if (patternedBoard) {
                        if ((i & 1) == (j & 1)) {
                            squarePaint.setColor(0xFFFFFFFF);
                        } else {
                            fillSquare = false;
                        }
                    } else {
                        int color = (i & 1) == (j & 1) ? lightSquareColor : darkSquareColor;
                        squarePaint.setColor(color);
                    }
                    if (fillSquare) {
                        canvas.drawRect(xcrd, ycrd, x2, y2, squarePaint);
                    }
                }
                if (board != null) {
                    // Destination squares of moving pieces are left empty so the animator's
                    // in-flight copy is not doubled by the static one.
                    if (!animator.isAnimatingSquare(j, i)) {
                        byte piece = board[i * 8 + j];
                        // Bottom edge of row i, which drawPieceAt expects as its baseline.
                        int ycrd = (i + 1) * pieceSize + tranY;
                        if (piece != 0) drawPieceAt(canvas, xcrd, ycrd, piece);
                    } else {
                        log("hiding square i " + i + " j " + j);
                    }
                } else {
                    log("board is null");
                }
            }
        }
        // Animated pieces are painted after all static pieces so they stay on top.
        animator.drawFrame(canvas);
    }

    protected void log(String s) {
    }

    /**
     * Keeps the given array itself and redraws; drawBoard reads indices 0 to 63 from it, so it
     * needs at least 64 entries.
     */
    public void setPieces(byte[] matrix) {
        this.pieces = matrix;
        invalidate();
    }

    public boolean isFlipped() {
        return flipped;
    }

    public boolean isHatchedBoard(int scheme) {
        return scheme == 5;
    }

    /**
     * Leaves the hint state as it is; onDraw draws a hint only while a selection exists, so the
     * hint is hidden too.
     */
    public void clearSelection() {
        hasSelection = false;
        invalidate();
    }

    /*----Modifiers--------*/
    public void setSelectionQuietly(int hintX, int hintY, int selectedX, int selectedY) {
        if (selectedX != -1 && selectedY != -1) {
            this.selectedX = selectedX;
            this.selectedY = selectedY;
            hasSelection = true;
        } else {
            hasSelection = false;
        }
        if (hintX != -1 && hintY != -1) {
            this.hintX = hintX;
            this.hintY = hintY;
            hasHint = true;
        } else {
            hasHint = false;
        }
    }

    /**
     * Draws a straight line from the selected square to (destX, destY), 5% of pieceSize thick, and
     * nothing when both are the same square. Column c's centre is pieceSize * (c + 1) - pieceSize
     * / 2 plus the border offset; with pieceSize 93, borderWidth 28 and tinyBorderWidth 2, column
     * 0 is at 77.
     */
    protected void drawArrow(Canvas canvas) {
        log("drawArrow x " + selectedX + " y " + selectedY + " destX " + destX + " destY " + destY);
        if (selectedX == destX && selectedY == destY) {
            return;
        }
        int halfSquare = pieceSize / 2;
        int cx = borderWidth + tinyBorderWidth;
        arrowPaint.setStrokeWidth((float) (pieceSize * .05));
        // Joins square centres, inside the same border offset as drawSelection.
        canvas.drawLine(pieceSize * (selectedX + 1) - halfSquare + cx, pieceSize * (selectedY + 1) - halfSquare + cx, pieceSize * (destX + 1) - halfSquare + cx, pieceSize * (destY + 1) - halfSquare + cx, arrowPaint);
    }

    /**
     * Sizes everything from the view: psq is the smaller of width / 8 and height / 8, a
     * provisional border is a quarter of psq and the tiny border a tenth of that, and the squares
     * get what remains after both borders on each side. The border is then recomputed as whatever
     * width is left around the 8 squares. For 800 by 800: psq 100, border 25, tiny 2, pieceSize
     * 746 / 8 = 93, then border (800 - 744) / 2 = 28 and tiny 2.
     */
    public void computeLayout(Canvas canvas) {
        int pw = getWidth();
        int ph = getHeight();
        int psq = Math.min(pw / 8, ph / 8);
        borderWidth = (int) (psq * .25);
        tinyBorderWidth = (int) (borderWidth * .1);
        pieceSize = (psq * 8 - borderWidth * 2 - tinyBorderWidth * 2) / 8;
        borderWidth = (getWidth() - pieceSize * 8) / 2;
        tinyBorderWidth = (int) (borderWidth * .1);
        borderPaint.setStrokeWidth(tinyBorderWidth);

        // Resizes glyph and coordinate text to the new layout on every draw.
        setPieceSize(pieceSize);
    }

    /**
     * Frames the hint square with a stroke 5% of pieceSize; the right and bottom edges are pulled
     * in by one pixel plus half the stroke so the outline stays inside the square. With pieceSize
     * 93 and offset 30, hintX 2 gives x1 216 and x2 305.
     */
    protected void drawHint(Canvas canvas) {
        int cx = borderWidth + tinyBorderWidth;
        double stroke = pieceSize * .05;
        hintPaint.setStrokeWidth((float) stroke);
        int x1 = hintX * pieceSize + cx;
        int y1 = hintY * pieceSize + cx;
        int x2 = (int) ((hintX + 1) * pieceSize - 1 + cx - stroke / 2);
        int y2 = (int) (hintY * pieceSize + pieceSize - 1 + cx - stroke / 2);
        canvas.drawRect(x1, y1, x2, y2, hintPaint);
    }

    /**
     * Lets the accessibility helper handle hover events first
     */
    @Override
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public boolean dispatchHoverEvent(MotionEvent event) {
        // The accessibility helper gets hover events first; any event it does not consume goes on
        // to View's own handling.
        if (hoverHelper != null && hoverHelper.dispatchHoverEvent(event))
            return true;
        else
            return super.dispatchHoverEvent(event);
    }

    /**
     * Frames the selected square the same way drawHint does. While highlightAlpha is below 255 it
     * adds 20 per frame and requests a redraw of the frame's area, padded by 10 pixels, 50 ms
     * later; starting from 0 that takes 13 frames, about 650 ms, ending clamped at 255.
     */
    protected void drawSelection(Canvas canvas) {
        int cx = borderWidth + tinyBorderWidth;
        double stroke = pieceSize * .05;
        selectionPaint.setStrokeWidth((float) stroke);
        int x1 = selectedX * pieceSize + cx;
        int y1 = selectedY * pieceSize + cx;
        int x2 = (int) ((selectedX + 1) * pieceSize - 1 + cx - stroke / 2);
        int y2 = (int) (selectedY * pieceSize + pieceSize - 1 + cx - stroke / 2);
        canvas.drawRect(x1, y1, x2, y2, selectionPaint);
        if (highlightAlpha < 255) {
            highlightAlpha += 20;
            highlightAlpha = Math.min(highlightAlpha, 255);
            selectionPaint.setAlpha(highlightAlpha);
            postInvalidateDelayed(50, x1 - 10, y1 - 10, x2 + 10, y2 + 10);
        }
    }

    public int getColor() {
        return colorScheme;
    }

    protected int getColorIndex() {
        // In wood mode the scheme index is shifted down by PLAIN_THEMES.length before it indexes
        // the wood tables.
        return useWoodTheme ? colorScheme - BoardTheme.PLAIN_THEMES.length
                : colorScheme;
    }

    /**
     * Holds one move animation of up to two pieces: pieceCode from (fromX, fromY) to (toX, toY)
     * and otherPiece along the other* coordinates, skipped when -1. Coordinates are column and
     * row. startTime -1 means no animation, and time advances only through refreshAndCheck, which
     * onDraw calls before any drawing.
     */
    final public class MoveAnimator {
        int fromX;
        int fromY;
        int toX;
        int toY;
        int pieceCode;
        int otherFromX;
        int otherToX;
        int otherFromY;
        int otherToY;
        int otherPiece;
        long startTime = -1, endTime, currentTime;

        protected MoveAnimator() {
        }

        /**
         * Linearly interpolates between the two squares' anchors, the same left and bottom edges
         * drawBoard uses; moving from column 1 to 3 at progress 0.5 with pieceSize 93 and offset
         * 28 gives x 121 + round(186 * 0.5) = 214.
         */
        private void drawAnimatedPiece(Canvas canvas, double progress, int fromCol, int fromRow, int toCol, int toRow, int piece) {
            if (piece == -1) {
                log("Not drawing piece, -1");
                return;
            }
            int panelWidth = pieceSize * 8;
            int translateX = (getWidth() - panelWidth) / 2;
            int tranY = (getHeight() - panelWidth) / 2;
            int fcx = fromCol * pieceSize + translateX;
            int fcy = (fromRow + 1) * pieceSize + tranY;
            int tcx = toCol * pieceSize + translateX;
            int tcy = (toRow + 1) * pieceSize + tranY;
            fcx += (int) Math.round((tcx - fcx) * progress);
            fcy += (int) Math.round((tcy - fcy) * progress);
            log("anim drawpiece xcrd " + fcx + " y " + fcy + " piece " + piece);
            drawPieceAt(canvas, fcx, fcy, piece);
        }

        /**
         * True only once a start time is set and while the last refreshed time is still before
         * endTime.
         */
        private final boolean isAnimating() {
            return startTime >= 0 && currentTime < endTime;
        }

        public final void drawFrame(Canvas canvas) {
            if (!isAnimating()) return;
            // Fraction of the duration elapsed, from 0 toward 1.
            double state = (double) (currentTime - startTime) / (double) (endTime - startTime);
            log("anim draw state " + state + " fromcoord " + fromX + " to " + toX + " from2 " + fromY + " toc2 " + toY);
            // The second piece is drawn first so the main piece lands on top of it.
            drawAnimatedPiece(canvas, state, otherFromX, otherFromY, otherToX, otherToY, otherPiece);
            drawAnimatedPiece(canvas, state, fromX, fromY, toX, toY, pieceCode);
            // Aims for 50 frames a second: 20 ms minus the time spent since the clock was
            // refreshed, at least 1 ms, so 5 ms spent gives a 15 ms delay. Each frame schedules
            // the next until isAnimating turns false.
            long delay = (1000 / 50) - (System.currentTimeMillis() - currentTime);
            if (delay < 1) delay = 1;
            uiHandler.postDelayed(new Runnable() {
                public void run() {
                    invalidate();
                }
            }, delay);
        }

        public final boolean refreshAndCheck() {
            currentTime = System.currentTimeMillis();
            return isAnimating();
        }

        /**
         * Takes x as column and y as row, and matches only the destination squares of the two
         * pieces.
         */
        public boolean isAnimatingSquare(int x, int y) {
            return isAnimating() && ((toX == x && toY == y) || (otherToX == x && otherToY == y));
        }
    }

    /**
     * Refreshes the animator clock first so drawBoard and the selection check see the same time,
     * then lays out, recolors from the scheme and draws. The selection frame is hidden while
     * pieces move, the hint shows only together with a selection, and the arrow and coordinates go
     * last, on top.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        animator.refreshAndCheck();
        computeLayout(canvas);
        backgroundPaint.setColor(Color.parseColor(getBorderColor()));
        borderPaint.setColor(Color.parseColor(getTinyBorderColor()));
        selectionPaint.setColor(Color.parseColor(getSquareHighlightColor()));
        hintPaint.setColor(Color.parseColor(getSquareHighlightColor()));

        drawBoard(canvas, pieces, colorScheme);

        if (hasSelection) {
            if (!animator.isAnimating()) drawSelection(canvas);
            if (hasHint) drawHint(canvas);
        }
        if (showArrow) drawArrow(canvas);

        log("baseboardview draw coordinates " + showCoordinates);
        if (showCoordinates) drawCoordinates(canvas);
    }

    /**
     * Forces a square view using the smaller measured side, which keeps translateX and tranY equal
     * in drawBoard.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = getMeasuredWidth();
        int h = getMeasuredHeight();
        int largestSquareSize = Math.min(w, h);
        setMeasuredDimension(largestSquareSize, largestSquareSize);
    }

    /**
     * Indices below BoardTheme.DARK_SQUARE_COLORS.length pick a plain light and dark pair;
     * anything larger turns on the wood theme, whose tables are then indexed by getColorIndex.
     * Nothing is redrawn here; the next onDraw picks up the change.
     */
    @Override
    public void setColor(int color) {
        colorScheme = color;
        useWoodTheme = false;
        if (colorScheme < BoardTheme.DARK_SQUARE_COLORS.length) {
            darkSquareColor = BoardTheme.DARK_SQUARE_COLORS[colorScheme];
            lightSquareColor = BoardTheme.LIGHT_SQUARE_COLORS[colorScheme];
            gradient = new LinearGradient(0f, 0f, 0f, (float) getHeight(),
                    darkSquareColor, lightSquareColor, Shader.TileMode.MIRROR);
        } else {
            useWoodTheme = true;
        }
    }

    /**
     * Takes effect on the next setSelection with a square, which consumes it.
     */
    public void setCursorFade(boolean fade) {
        cursorFade = fade;
    }

    /**
     * Among the drawing code only drawCoordinates reads this, reversing the labels on the next
     * draw.
     */
    public void setFlipped(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * When AppUtils.getConsentFlag returns true, mode 4 is used whatever mode was passed. Mode 4
     * loads the piece bitmaps; any other mode rebuilds the glyph paints with that mode's font
     * file. No redraw is requested.
     */
    public void setFont(int mode) {
        fontMode = AppUtils.getConsentFlag(context) ? 4 : mode;
        if (fontMode == 4) {
            loadPieceBitmaps();
        } else {
            initTextPaints();
        }
    }

    /**
     * Sets coordinate text to three quarters of borderWidth, independent of size. Font mode 1
     * shrinks glyphs by 2 pixels; bitmapPaint and blackPieceTextPaint get the full size and the
     * other three paints 3 less, so size 93 in mode 1 gives 91 and 88.
     */
    public void setPieceSize(float size) {
        coordinatePaint.setTextSize((float) (borderWidth * .75));
        if (fontMode == 1)
            size -= 2;
        bitmapPaint.setTextSize(size);
        blackPieceTextPaint.setTextSize(size);
        float blackSize = size - 3;
        whitePieceTextPaint.setTextSize(blackSize);
        blackTextPaint.setTextSize(blackSize);
        outlinePaint.setTextSize(blackSize);
        log("setpiece size " + size + " blacksize " + blackSize);
    }
}
