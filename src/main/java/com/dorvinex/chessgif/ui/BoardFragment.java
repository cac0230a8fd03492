/*
 * Holds the current Game and the BoardView that draws it, and reports each move made on the board
 * to the hosting activity. onAttach takes that activity as the BoardUpdateListener, and onMoveMade
 * notifies it, so moves are only reported once the fragment is attached. The game is saved as a
 * "pgn" string when state is saved and loaded back from it when the activity is recreated. A
 * promotion choice that returns under request code 1 completes the pending move through
 * applyMoveResult.
 */
package com.dorvinex.chessgif.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import app.game.Game;
import com.dorvinex.chessgif.R;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.views.NewBaseBoardView;

/**
 * Hosts the BoardView and owns the current game; each applied move is reported to the
 * hosting activity through BoardUpdateListener.
 */
public class BoardFragment extends BaseBoardFragment {

	private static final String TAG2 = "BoardFragment";

	public BoardView boardView;
	public Game game;
	private int highlightedSquare;
	BoardUpdateListener listener;

	private View boardContainer;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_board, container, false);

		boardView = (BoardView) rootView.findViewById(R.id.boardView);
		// The optional "color" argument sets the board colour before the first draw. Without
		// arguments the view keeps the 0 set in its constructor.
		if (getArguments() != null) {
			boardView.setColor(getArguments().getInt("color"));
		}
		boardContainer = (View) boardView.getParent();

		// The board container starts fully transparent and fades in over 1000 ms. On older API
		// levels it appears at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			boardContainer.setAlpha(0f);
			boardContainer.animate().alpha(1f).setDuration(1000).setListener(null);
		}
		return rootView;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 1) {
			// The chosen piece comes back in the "wh" extra, or 0 when that extra is absent, and
			// goes to the controller to finish the move.
			int promotedTo = data.getIntExtra("wh", 0);
			applyMoveResult(promotedTo);
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onAttach(Context activity) {
		super.onAttach(activity);
		// The cast throws ClassCastException unless getActivity() returns an object implementing
		// BoardUpdateListener.
		listener = (BoardUpdateListener) getActivity();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Game getCurrentGame() {
		return game;
	}

	@Override
	protected Game loadFromClipboard(String boardPositions) {
		// game takes the result even when it is null; the board is redrawn only for a non-null
		// one.
		game = super.loadFromClipboard(boardPositions);
		if (game != null) {
			refreshBoard();
		}
		return game;

	}

	@Override
	protected NewBaseBoardView getBoardView() {
		return boardView;
	}

	@Override
	protected void onMoveMade() {
		listener.onBoardChanged();
	}

	public void setHighlightedSquare(int highlightedSquare) {
		this.highlightedSquare = highlightedSquare;
		boardView.invalidate();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (savedInstanceState != null) {
			// Reads the "pgn" entry written by onSaveInstanceState() below.
			String string = (String) savedInstanceState.get("pgn");
			if (string != null) {
				loadFromClipboard(string);
				// Tells the listener about the restored game so the activity's notation matches
				// it.
				onMoveMade();
			}
		}
	}

	public void applyMoveResult(int promotedTo) {
		// The inherited controller applies the move to the game. Only a result of 1 counts as a
		// made move; any other value leaves the listener and the board untouched.
		int m = controller.navigateTo(promotedTo, game);
		if (m == 1) {
			onMoveMade();
			refreshBoard();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("pgn", PgnUtils.toPgnString(game));
	}

	public interface BoardUpdateListener {
		void onBoardChanged();
	}
}
