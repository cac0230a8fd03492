/*
 * Turns taps on a NewBaseBoardView into chess square selections and moves. A touch listener
 * records where each finger lift happened. The click listener then maps that point to a column and
 * row, and selectSquare tracks a two-tap selection in bit 16 of the shared controller.mode. A
 * completed second tap goes to controller.onBoardTap: a made move refreshes the board from the
 * current game's FEN and calls onMoveMade, while a promotion result is posted to a static handler
 * that opens the promotion dialog. A downward fling flips the board, and subclasses supply the
 * game, the view and the move callback.
 */
package com.dorvinex.chessgif.ui;

import app.game.Game;
import app.move.Move;
import app.markup.PgnReader;
import app.markup.PgnException;
import app.position.Board;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.dorvinex.chessgif.R;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.notation.BoardController;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.ui.PromoteDialogFragment;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.views.NewBaseBoardView;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public abstract class BaseBoardFragment extends Fragment implements GestureDetector.OnGestureListener {

    public static final String TAG = "a";

    /**
     * Shared with subclasses; its mode byte carries the selection flag, and its flipped flag sets
     * the orientation used whenever pieces are loaded.
     */
    public BoardController controller;
    /**
     * Position of the last finger lift, written by the touch listener and read by the click
     * listener, whose callback gets no coordinates of its own.
     */
    private float lastTouchX;
    private float lastTouchY;
    /**
     * Square of the first selected piece, meaningful only while bit 16 of controller.mode is set.
     */
    private int selectedRow;
    private int selectedCol;
    private GestureDetector gestureDetector;

    /**
     * Static, so it serves the fragment created most recently; each onCreate replaces it.
     */
    static Handler handler;

    static class BoardHandler extends Handler {
        /**
         * Held weakly so a pending message does not keep a destroyed fragment alive; if the
         * fragment is gone, the message is dropped.
         */
        private final WeakReference<BaseBoardFragment> fragmentRef;

        BoardHandler(BaseBoardFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            BaseBoardFragment fragment = this.fragmentRef.get();
            if (fragment != null) {
                // Message 10 is sent when onBoardTap returns 3; the dialog targets this fragment
                // with request code 1 so that its result comes back here.
                if (msg.what == 10) {
                    PromoteDialogFragment dialog = PromoteDialogFragment.newInstance();
                    dialog.setTargetFragment(fragment, 1);
                    dialog.show(fragment.getFragmentManager(), "pr");
                }
            }
        }
    }

    /**
     * Piece codes go by tens: with integer division, codes 10 to 19 belong to side 0 and 20 to 29
     * to side 1, so 13 is own for turn 0 and 24 for turn 1, while 0 is never own.
     */
    public static boolean isOwnPiece(final byte piece, int turn) {
        return (turn == 0 && ((piece / 10) == 1)) ||
                (turn == 1 && ((piece / 10) == 2));
    }

    private void bindBoardClick() {
        getBoardView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NewBaseBoardView boardView = getBoardView();
                int availableWidth = boardView.getWidth();
                int availableHeight = boardView.getHeight();
                int size = boardView.pieceSize;
                // The board is centred, so each margin is half the space the eight squares leave
                // over; for a width of 800 and pieceSize 90, 720 is used and marginH is 40.
                int marginH = (availableWidth - (8 * size)) / 2;
                int marginV = (availableHeight - (8 * size)) / 2;
                // Math.floor keeps margin touches negative where an int cast would round them to
                // 0: x 30 gives (30 - 40) / 90 = -0.11, floored to -1 and rejected below, while x
                // 130 gives column 1.
                int col = (int) Math.floor((lastTouchX - marginH) / size);
                int row = (int) Math.floor((lastTouchY - marginV) / size);
                if (col < 8 && row < 8 && col >= 0 && row >= 0) {
                    byte[] pieces = boardView.pieces;

                    // Captured before selectSquare, because switching the selection overwrites
                    // selectedCol and selectedRow, and onBoardTap needs the origin square.
                    int previousCol = selectedCol;
                    int previousRow = selectedRow;
                    byte newPiece = pieces[row * 8 + col];

                    short newState = selectSquare(newPiece, col, row);

                    switch (newState) {
                        case 1:
                            boardView.setSelection(col, row);
                            break;
                        case 2:
                            int result = controller.onBoardTap(col, row, pieces, previousCol, previousRow, getCurrentGame());
                            if (result == 3) {
                                handler.sendEmptyMessage(10);
                            } else if (result == 1){
                                refreshBoard();
                                onMoveMade();
                            } else {
                                getBoardView().clearSelection();
                            }
                            break;
                        case 4:
                            getBoardView().clearSelection();
                            break;
                    }
                }
            }

        });
    }

    private void bindTouchListener() {
        getBoardView().setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A fling that flips the board makes this return true, so the lift is consumed and
                // no click follows; otherwise false lets the view run its own click handling after
                // the position has been stored.
                if (gestureDetector.onTouchEvent(event)) {
                    return true;
                }

                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                        // Stored on lift because the view fires its click after ACTION_UP, and
                        // this listener runs before the view's own handling.
                        lastTouchX = event.getX();
                        lastTouchY = event.getY();
                        break;
                }
                return false;
            }
        });
    }

    //setup ui listeners
    protected void setupListeners() {
        bindBoardClick();
        bindTouchListener();
    }

    /**
     * Bit 16 of controller.mode marks that a first square is already selected. Returns 0 for an empty
     * square, 1 when a square is selected, 2 for a move attempt, 3 for an enemy piece, and 4 for
     * deselecting.
     */
    protected short selectSquare(byte piece, int col, int row) {
        short newState = 1;
        // Only a tap on a piece of the side to move starts a selection; empty and opposing squares
        // leave the flag clear.
        if (!AppUtils.hasBits((byte) 16, controller.mode)) { // not yet selected a square
            if (piece == 0) {
                newState = 0;
            } else if (isOwnPiece(piece, getCurrentGame().getBoard().getSideToMove())) {
                newState = 1;
                selectedCol = col;
                selectedRow = row;
                controller.mode = AppUtils.combineFlags((byte) 16, controller.mode); // switch to second touch
            } else {
                newState = 3;
            }
        } else { //an existing selection has been made
            if (selectedCol == col && selectedRow == row) {
                newState = 4;
            } else if (BoardUtils.sameSide(piece, getBoardView().pieces[selectedRow*8+selectedCol])) {
                newState = 1; //switch selection
                selectedCol = col;
                selectedRow = row;
                // Returns early so the flag stays set and the next tap is still treated as a
                // second touch, now from the new square.
                return newState;
            } else {
                newState = 2;
            }

            // Reached for both deselect and move attempt, so every second tap except a same-side
            // switch ends the selection.
            controller.mode = AppUtils.clearMask((byte) 16, controller.mode); // revert to selectfirst mode
        }

        return newState;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new BoardHandler(this);
        BoardController.instance = null;
        controller = BoardController.getInstance(getContext(), false);
    }

    @Override
    public void onActivityCreated(final Bundle savedState) {
        super.onActivityCreated(savedState);
        // Created here, before onResume installs the touch listener that uses it.
        this.gestureDetector = new GestureDetector(getContext(), this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume; each setter replaces the previous listener rather than adding one.
        setupListeners();
    }

    private void flipBoard() {
        // loadGameData reads the flag to orient pieces loaded later.
        controller.flipped = !controller.flipped;
        // The view's array is flipped at once, then refreshBoard reloads it from the FEN when a
        // game exists, applying the new flag.
        getBoardView().setFlipped(controller.flipped);
        getBoardView().clearSelection();
        getBoardView().pieces = BoardUtils.flipBoard(getBoardView().pieces);
        refreshBoard();
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent motionEvent) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent motionEvent, MotionEvent motionEvent2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent motionEvent) {

    }

    @Override
    public boolean onFling(MotionEvent motionEvent, MotionEvent motionEvent2, float velocityX, float velocityY) {
        // Only a downward swipe of more than 120 pixels flips; upward or shorter flings return
        // false and are not consumed.
        if (motionEvent2.getY() - motionEvent.getY() > 120) {
            flipBoard();
            return true;
        }
        return false;
    }

    private void loadGameData(String FEN) {
        // The decoded array is reversed for a flipped board before the view gets it, so the tap
        // index row * 8 + col matches what is drawn.
        byte[] data = PgnUtils.decodeBitboard(FEN);
        if (controller.flipped) {
            data = BoardUtils.flipBoard(data);
        }
        getBoardView().setPieces(data);
    }

    protected Game loadFromClipboard(String data) {
        Game loaded = null;
        try {

            // A null text shows a message and returns null; parse and read errors are printed and
            // also give null, so callers must check the result.
            if (data == null) {
                Toast.makeText(getContext(), getString(R.string.empty_clipboard), Toast.LENGTH_LONG).show();
            } else {
                InputStream in = new ByteArrayInputStream(data.getBytes(PgnUtils.UTF8));
                PgnReader reader = new PgnReader(in, "filename", PgnUtils.UTF8);
                // Only the first game in the text is read.
                loaded = reader.nextGame();
            }
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (PgnException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return loaded;
    }

    public void refreshBoard() {
        // Hints are cleared first so that a board with no last move, or a null move, shows none.
        getBoardView().setSelectionAndHint(-1,-1,-1,-1);
        if (getCurrentGame() != null) {
            Game currentGame = getCurrentGame();
            controller.warnIfNull(currentGame);
            Board board = currentGame.getBoard();

            Move lastMove = board.getLastMove();
            if (lastMove != null && !lastMove.isNullMove()) {
                // Coordinates follow the view's orientation so that the hint lands on the drawn
                // squares.
                int[] fromCoords = PgnUtils.squareToCoords(lastMove.getFromSquare(), getBoardView().isFlipped());
                int[] toCoords = PgnUtils.squareToCoords(lastMove.getToSquare(), getBoardView().isFlipped());
                getBoardView().setSelectionAndHint(fromCoords[0], fromCoords[1], toCoords[0], toCoords[1]);
            }
            loadGameData(board.getFen());
        }
    }

    /**
     * Refreshes the board and returns true only when controller.canRedo accepts game.
     */
    public boolean redoMove(Game game) {
        boolean canRedo = false;
        if (controller.canRedo(game)) {
            refreshBoard();
            canRedo = true;
        }

        return canRedo;
    }

    /**
     * Refreshes the board and returns true only when controller.canUndo accepts game.
     */
    public boolean undoMove(Game game) {
        boolean canUndo = false;
        if (controller.canUndo(game)) {
            refreshBoard();
            canUndo = true;
        }
        return canUndo;
    }

    /**
     * May return null; refreshBoard then only clears the hints.
     */
    protected abstract Game getCurrentGame();
    protected abstract void onMoveMade();
    protected abstract NewBaseBoardView getBoardView();
}
