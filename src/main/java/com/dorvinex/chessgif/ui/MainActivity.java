/*
 * Edits a chess game on a board fragment, shows its move list in a WebView and exports the game as
 * an animated GIF. On creation the PGN comes from the launching intent, then from the "pgn"
 * preference saved in onStop, then from an empty default game. The game is loaded into the
 * fragment, and the notation renderer reads it through getGame. Moves on the board reach
 * onBoardChanged, and clicks on move links in the WebView move the game to that ply. The export
 * path is the button, then the storage permission check, then GifExportTask, then a confirmation
 * dialog whose button opens the saved file.
 */
package com.dorvinex.chessgif.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.dorvinex.chessgif.GifExportTask;
import com.dorvinex.chessgif.R;
import com.dorvinex.chessgif.SettingsActivity;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.notation.NotationFormatter;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.ui.ConfirmDialogFragment;
import com.dorvinex.common.ui.GameActionListener;
import com.dorvinex.common.ui.MessageDialogFragment;
import com.dorvinex.common.util.PreferencesCompat;
import com.dorvinex.common.view.PositionWebRenderer;

import app.game.Game;

import java.io.File;
import java.util.regex.Matcher;

/**
 * Main screen: a board fragment, a WebView showing the notation, GIF export and a banner ad. The
 * game itself always lives in boardFragment.game.
 */
public class MainActivity extends AppCompatActivity
		implements GifExportTask.OnExportListener, BoardFragment.BoardUpdateListener, GameActionListener {

	private static final String TAG = "MainActivity";
	private PositionWebRenderer notationRenderer;
	private WebView webView;
	private BoardFragment boardFragment;
	private String pgn;
	private AdView adView;
	private String savedGifPath;
	private float moveDelaySeconds;
	private float lastMoveDelaySeconds;
	AlphaAnimation fadeInAnimation = new AlphaAnimation(0.0f, 1.0f);
	private boolean ready = false;

	/**
	 * Fills the about_msg format with the app name, version, current year and admin address. The
	 * dialog gets feedback, rate and close buttons and a store details URI built from this package
	 * name.
	 */
	public static void showAboutDialog(AppCompatActivity activity) {

		String version = AppUtils.getVersionName(activity);
		String message = activity.getString(R.string.about_msg, activity.getString(R.string.app_name), version,
				String.valueOf(AppUtils.currentYear()), activity.getString(R.string.email_admin));
		String clickUri = "market://details?id=" + activity.getPackageName();
		MessageDialogFragment.newInstance(message, R.string.feedback, R.string.rate, R.string.close,
		        activity.getString(R.string.app_name), clickUri).show(activity.getSupportFragmentManager(), "abdlg");

	}

	private String getPgnFromIntent(Intent pgnIntent) {

		// A null result means the intent carried no game, and onCreate then falls back to the
		// saved preference.
		PgnUtils.IncomingExtras extras = PgnUtils.parseIncomingIntent(this, pgnIntent);
		if (extras != null) {
			return extras.pgnOrFen;
		}
		return null;
	}

	private void loadPgn(String pgn) {
		// The game must be in the fragment before the notation is rebuilt, because the renderer
		// reads it through getGame.
		boardFragment.loadFromClipboard(pgn);
		notationRenderer.loadPosition(1, true, getGame(), null);

		boardFragment.refreshBoard();
	}

	private void findBoardFragment() {
		// Looks up the fragment by its layout id, so this only works after setContentView has run.
		boardFragment = (BoardFragment) getSupportFragmentManager().findFragmentById(R.id.board_fragment);
		boardFragment.setHighlightedSquare(0);
	}

	private void loadPreferences() {

		// This runs on every onResume, so values changed in SettingsActivity take effect when the
		// user comes back.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean coordinatePref = prefs.getBoolean("key_coordinates", false);
		getBoardView().showCoordinates = coordinatePref;

		// Delays are stored as strings and default to 1.0 and 5.0 seconds when absent. A stored
		// value that is not a number makes parseFloat throw.
		moveDelaySeconds = Float.parseFloat(prefs.getString("key_move_delay_seconds", "1.0"));
		lastMoveDelaySeconds = Float.parseFloat(prefs.getString("key_last_move_delay_seconds", "5.0"));

		// The colour index is stored as a string and defaults to 0. The value 7 additionally shows
		// a caution toast.
		int color = Integer.parseInt(prefs.getString("key_color", String.valueOf(0)));
		getBoardView().setColor(color);
		if (color == 7) {
			Toast.makeText(this, R.string.msg_wood_caution, Toast.LENGTH_LONG).show();
		}
		boardFragment.refreshBoard();
	}

	private void setupWebView() {
		// The background is transparent, and on API 11 and later the view draws in software.
		webView.setBackgroundColor(0x00000000);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		}
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {

				// Once the notation page has loaded, it scrolls so the game's current move is
				// visible.
				notationRenderer.scrollToMove(getGame());
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Links containing "gtm" are move links and are handled here instead of being
				// loaded. If several matches exist, the loop keeps the last one's group 1 as the
				// target ply. If nothing matches, newMove stays -1.
				if(url.contains("gtm")) {
					Matcher m = BoardTheme.MOVE_LINK_PATTERN.matcher(url);
					int newMove = -1;
					while (m.find()) {
						newMove = Integer.parseInt(m.group(1));
					}
					// sameMove is computed before gotoPly(newMove) so that it compares against the value
					// from before the change.
					boolean sameMove = (getGame().getPly() == newMove);
					getGame().gotoPly(newMove);
					refreshNotation(sameMove);
					// Returning true stops the WebView from navigating to the link.
					return true;
				}
				return super.shouldOverrideUrlLoading(view, url);
			}

		});

	}

	private void startFadeIn() {

		// Both the renderer and the WebView are created in onCreate before this runs. The guard
		// only skips the work if either one is missing.
		if (notationRenderer != null && webView != null) {
			notationRenderer.loadPosition(1, true, getGame(), null);

			webView.startAnimation(fadeInAnimation);
			fadeInAnimation.setDuration(1000);
			fadeInAnimation.setFillAfter(true);
		}
	}

	private void deleteRemainingMoves() {
		Game game = getGame();

		if (game != null) {
			// Works on the current Game object without replacing it, then rebuilds the notation
			// and redraws the board from it.
			PgnUtils.deleteRemainingMoves(game);
			notationRenderer.loadPosition(1, true, getGame(), null);
			boardFragment.refreshBoard();
		}
	}

	private void deletePreviousMove() {
		Game game = getGame();

		if (game != null) {
			int currentMove = game.getPly();

			// The copy replaces the fragment's game, so every later getGame call and the board
			// both use the shortened game.
			Game newGame = PgnUtils.copyGameUpTo(game, currentMove);
			boardFragment.game = newGame;
			notationRenderer.loadPosition(1, true, getGame(), null);
			boardFragment.refreshBoard();
		}
	}

	private void pasteGame() {
		ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
		if (clipboard.hasText()) {
			String clipBoardData = clipboard.getText().toString();
			if (!TextUtils.isEmpty(clipBoardData)) {
				// Plain move text (no tags and not a FEN) gets a default tag header
				int openBracket = clipBoardData.indexOf('[');
				int closeBracket = clipBoardData.indexOf(']');
				// Counts the '/' characters. A FEN has 7, one between each pair of ranks. So "1.
				// e4 e5" (no brackets, 0 slashes) gets the header, while a full FEN is passed
				// through unchanged.
				int nSlashes = clipBoardData.length() - clipBoardData.replace("/", "").length();

				if (openBracket < 0 && closeBracket < 0 && nSlashes < 7) {
					// The header is the seven standard tags with unknown values and an open result
					// "*".
					String tagsPgn = "[Event \"?\"]\n" + "[Site \"?\"]\n" + "[Date \"????.??.??\"]\n" + "[Round \"?\"]\n"
					        + "[White \"?\"]\n" + "[Black \"?\"]\n" + "[Result \"*\"]\n" + "\n";

					clipBoardData = tagsPgn + clipBoardData;
				}
				loadPgn(clipBoardData);
			} else {
				Toast.makeText(this, R.string.empty_clipboard, Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, R.string.empty_clipboard, Toast.LENGTH_LONG).show();
		}
	}

	private void exportGif() {

		GifExportTask task = new GifExportTask(this, getGame(), getBoardView(), this, moveDelaySeconds, lastMoveDelaySeconds);
		// The serial executor runs export tasks one after another. This activity receives the
		// result or failure callbacks.
		task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, new Void[0]);
	}

	@Override
	public void onExportResult(String result) {
		// The task passes the saved file path here, and it is shown in a confirmation dialog.
		showGifSavedDialog(result);
	}

	@Override
	public void onBoardChanged() {
		// Called through the fragment's onMoveMade. It rebuilds the notation from the game and
		// highlights the move at the current ply.
		notationRenderer.loadPosition(1, true, getGame(), null);
		notationRenderer.clearHighlight();
		notationRenderer.highlightMove(String.valueOf(getGame().getPly()));
	}

	public void refreshNotation(boolean sameMove) {

		notationRenderer.clearHighlight();
		// The ply number, as a string, is the key the renderer uses to find the move to highlight.
		int movenum = getGame().getPly();
		String newMoveStr = String.valueOf(movenum);
		notationRenderer.highlightMove(newMoveStr);
		boardFragment.refreshBoard();
	}

	@Override
	public void onExportFailed() {
		Toast.makeText(this, R.string.error, Toast.LENGTH_SHORT).show();
	}

	void showGifSavedDialog(String path) {
		// The path is kept so that onGameSelected can open the file when the dialog's view button
		// is pressed.
		this.savedGifPath = path;
		ConfirmDialogFragment
				.newInstance(this, R.string.title_gif_saved, "Gif saved to " + path, R.string.view,
						R.string.close,
						1)
				.show(getSupportFragmentManager(), "dialog");
	}

	@Override
	public void onGameSelected(int dialogId) {
		if (!TextUtils.isEmpty(savedGifPath)) {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			File file = new File(savedGifPath);
			Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.dorvinex.common.provider", file);
			intent.setDataAndType(contentUri, "image/*");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			startActivity(intent);

		} else {
			// Shown when no GIF path has been stored yet.
			Toast.makeText(this, R.string.msg_err, Toast.LENGTH_LONG).show();
		}
	}

	@Override
	public void onGameDeleted(int dialogId) {
	}

	/**
	 * Loads the banner ad.
	 */
	void loadAd() {
		// This runs on every onResume, so a new ad request is made each time the activity comes
		// back.
		adView = (AdView) findViewById(R.id.ad_ref);

		// Add a test device to show Test Ads
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice("YOUR_TEST_DEVICE_ID").build();
		try {
			adView.loadAd(adRequest);
		} catch (NoClassDefFoundError e) {

		}
	}

	/**
	 * The fragment owns the game, and this returns whatever it currently holds, including a game
	 * replaced by deletePreviousMove.
	 */
	Game getGame() {
		return boardFragment.game;
	}

	public void checkStoragePermissionAndExport() {
		Game game = getGame();

		// Export only goes ahead when hasMoves() is true. Request code 1 is matched in
		// onRequestPermissionsResult.
		if (game.hasMoves()) {
			boolean storageAccess = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
			if (!storageAccess) {
				ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
						1);

			} else {
				exportGif();
			}
		} else {
			Toast.makeText(this, R.string.msg_no_move, Toast.LENGTH_LONG).show();
		}
	}

	BoardView getBoardView() {
		// The board view belongs to the fragment, so this only works after findBoardFragment.
		return boardFragment.boardView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		// Writes the default colour "0" once, so the key always has a stored value from then on.
		String color = prefs.getString("key_color", null);
		if (color == null) {
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("key_color", String.valueOf(0));
			PreferencesCompat.applyChanges(edit);
		}
		setContentView(R.layout.activity_main);
		FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
		fab.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkStoragePermissionAndExport();

			}
		});

		// The fragment has to be found before any PGN is loaded, because the game lives there.
		findBoardFragment();

		pgn = getPgnFromIntent(getIntent());

		if (pgn == null) {
			// The default is an empty game: the standard tag header followed by the result "*".
			pgn = prefs.getString("pgn",
					"[Event \"?\"]\n" + "[Site \"?\"]\n" + "[Date \"????.??.??\"]\n" + "[Round \"?\"]\n"
							+ "[White \"?\"]\n" + "[Black \"?\"]\n" + "[Result \"*\"]\n" + "\n" + "*\n");
		}
		
		if(pgn != null) {
			boardFragment.loadFromClipboard(pgn);
		}

		// The notation renderer is created after the game is loaded, so startFadeIn can draw the
		// notation for it at once.
		webView = (WebView) findViewById(R.id.wvNotation);

		notationRenderer = new PositionWebRenderer(webView, new NotationFormatter(), this,
				R.color.move_highlight_remove_color, "styles.css");
		setupWebView();
		startFadeIn();
		if (AppUtils.isHuawei()) {
			AppUtils.setConsentFlag(this, true);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it
		// is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP: {
				// Volume up undoes a move and volume down redoes one. Returning true consumes the
				// key so the volume does not change.
				boardFragment.undoMove(getGame());
				return true;
			}
			case KeyEvent.KEYCODE_VOLUME_DOWN: {
				boardFragment.redoMove(getGame());
				return true;
			}
			default:
				return super.onKeyDown(keyCode, event);
		}

	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_VOLUME_UP:
			// The matching key-up events are consumed too, so the system never sees either half of
			// the press.
			case KeyEvent.KEYCODE_VOLUME_DOWN:
				return true;
			default:
				return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int id = item.getItemId();

		if (id == R.id.action_settings) {
			Intent i = new Intent(this, SettingsActivity.class);
			startActivity(i);

		} else if (id == R.id.action_new_board) {
			// Loads an empty game with the same default tag header used in onCreate.
			String newGameStr = "[Event \"?\"]\n" + "[Site \"?\"]\n" + "[Date \"????.??.??\"]\n"
					+ "[Round \"?\"]\n" + "[White \"?\"]\n" + "[Black \"?\"]\n" + "[Result \"*\"]\n" + "\n"
					+ "*\n";
			loadPgn(newGameStr);

		} else if (id == R.id.delete_previous_move) {
			deletePreviousMove();
		}

		else if (id == R.id.delete_remaining_move) {
			deleteRemainingMoves();
		}

		else if (id == R.id.menu_about) {
			MainActivity.showAboutDialog(this);
		}

		else if (id == R.id.menu_more_apps) {
			AppUtils.openDevStore(this);
		}

		else if (id == R.id.action_paste_game) {
			pasteGame();
		}

		// Every branch falls through to the superclass, and its return value is what is returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == 1) {

			// If request is cancelled, the result arrays are empty.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

				// Re-enters the check after the grant, so it tests for moves and the permission
				// again before exporting.
				checkStoragePermissionAndExport();

			} else {
				Toast.makeText(this, R.string.permission_err_write_storage, Toast.LENGTH_LONG).show();
			}
			return;
		}

	}

	@Override
	protected void onResume() {
		super.onResume();
		loadPreferences();
		loadAd();
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = prefs.edit();
		// Saved under the "pgn" key that onCreate reads when the launching intent carries no game.
		edit.putString("pgn", PgnUtils.toPgnString(getGame()));
		PreferencesCompat.applyChanges(edit);
	}
}
