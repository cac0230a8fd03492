/*
 * Tracks tap state (last squares, selection, board orientation) and notation text buffers, and
 * turns board taps into moves on a Game. getInstance builds one shared instance on its first call;
 * later calls return that instance and ignore their arguments. onBoardTap converts tap coordinates
 * into squares and stores them in lastFrom and lastTo. For a promotion it returns 3 without
 * moving, and the caller then calls navigateTo with the chosen piece, which replays the stored
 * squares.
 */
package com.dorvinex.common.notation;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.dorvinex.common.R;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.EcoDatabase;

import app.game.Game;
import app.move.IllegalMoveException;
import app.move.Move;

/**
 * Holds tap squares, notation text and the opening database for the board, shared through one
 * static instance.
 */
public class BoardController {

    /**
     * Set by every onBoardTap call, including ones that return 3 or 2, and read by navigateTo;
     * both are 0 until the first tap.
     */
    public int lastFrom, lastTo;
    protected int commentColor, moveColor;

    protected BoardController(Context context, boolean loadEcoDatabase) {
        // Both highlight colors are read once here, so later resource changes do not reach an
        // existing instance.
        commentColor = context.getResources().getColor(R.color.comment_highlight);
        moveColor = context.getResources().getColor(R.color.move_notation_highlight);
        if (loadEcoDatabase) {
            loadEcoDatabaseAsync(context);
        }
    }

    /**
     * ecoDatabase stays null until this background thread finishes, so readers must allow for null.
     */
    private void loadEcoDatabaseAsync(final Context context) {
        new Thread() {
            @Override
            public void run() {
                if (context != null) {
                    ecoDatabase = EcoDatabase.getInstance(context);
                }
            }
        }.start();
    }

    public static BoardController instance;

    /**
     * Only the context and loadEcoDatabase of the first call take effect, because every later call
     * returns the stored instance.
     */
    public static BoardController getInstance(Context context, boolean loadEcoDatabase) {
        if (instance == null) {
            instance = new BoardController(context, loadEcoDatabase);
        }
        return instance;
    }

    public int selection = -1;
    public byte mode;
    public boolean flipped;
    public SpannableStringBuilder pendingText = new SpannableStringBuilder();
    public SpannableStringBuilder notationText = new SpannableStringBuilder();
    public EcoDatabase ecoDatabase;

    /**
     * @return 3 if the tap needs a further choice, 1 if the move was applied, 2 if it was illegal
     */
    public int onBoardTap(int toCol, int toRow, byte[] board, int fromCol, int fromRow, Game game) {
        // The tap target is passed before the origin, and the result holds the origin at index 0
        // and the target at index 1, both adjusted for flipped.
        final int[] squares = PgnUtils.coordsToSquares(flipped, toCol, toRow, fromCol, fromRow);
        final int fromSquare = squares[0];
        final int toSquare = squares[1];
        // These are stored for navigateTo, which replays using these squares.
        lastFrom = fromSquare;
        lastTo = toSquare;

        try {
            boolean promotion = BoardUtils.isPromotion(fromCol,
                    fromRow, toRow, board, flipped);
            // Returns before any move is applied, so the game is unchanged until navigateTo
            // supplies the promotion piece.
            if (promotion) {
                return 3;
            } else {
                final Move m = game.getLastMove();
                final boolean hasNoPositionChange = PgnUtils.hasNoPositionChange(game);
                // With forceRecord set and PgnUtils reporting no position change, the last move is
                // undone and applied again before the new move is added.
                if (m != null && PgnUtils.forceRecord && hasNoPositionChange) {
                    game.goBack();
                    PgnUtils.applyMove(m.getFromSquare(), m.getToSquare(), m.getPromotionPiece() - 4, game);
                }
                PgnUtils.applyMove(fromSquare, toSquare, -1, game);
            }
            return 1;
        } catch (IllegalMoveException e) {
            e.printStackTrace();
            return 2;
        }
    }

    /**
     * Applies the squares stored by the last onBoardTap with the given promotion value, returning
     * 1 on success and 2 if the move is illegal.
     */
    public int navigateTo(int promotion, Game game) {
        try {
            PgnUtils.applyMove(lastFrom, lastTo,
                    promotion, game);
            return 1;
        } catch (IllegalMoveException e) {
            e.printStackTrace();
            return 2;
        }
    }

    public void warnIfNull(Game game) {
        if (game == null) {
            Log.w("BoardController", "Game is null");
        }
    }

    public boolean canUndo(Game game) {
        // Not just a check: when the game is non-null this steps it back one move, and the result
        // is goBack's return value.
        return game != null && game.goBack();
    }

    public boolean canRedo(Game game) {
        // Steps the game forward one move when it is non-null and returns goForward's result; a
        // null game gives false.
        return game != null && game.goForward();
    }
}
