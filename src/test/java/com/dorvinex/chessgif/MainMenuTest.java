/*
 * Runs the main screen's menu items and FAB through a MainActivity started with a sent PGN, as a
 * user would. It checks the game, the notation HTML, dialogs, toasts and started intents. start
 * keeps the controller, activity and board fragment in fields that the helpers and tests share.
 * menu and click idle the main looper after acting, so posted work has run before any assertion.
 * awaitDialog and click are static so that GifExportTaskTest can reuse them.
 */
package com.dorvinex.chessgif;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceActivity;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;

import com.dorvinex.chessgif.ui.BoardFragment;
import com.dorvinex.chessgif.ui.MainActivity;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.ui.ColorPreference;

import app.game.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Calendar;

/** The main screen's menu and FAB, run through MainActivity as a user runs them. */
@RunWith(RobolectricTestRunner.class)
public class MainMenuTest {
	/**
	 * In this five-ply game, ply 2 is 1... e5 and ply 3 is 2. Nf3; the cut tests rely on these
	 * numbers.
	 */
	static final String GAME = "[Event \"E\"]\n[White \"A\"]\n[Black \"B\"]\n[Result \"*\"]\n\n1. e4 e5 2. Nf3 Nc6 3. Bb5 *\n";
	ActivityController<MainActivity> controller;
	MainActivity activity;
	BoardFragment fragment;

	void start(String pgn) {
		Intent intent = new Intent(Intent.ACTION_SEND).setType("application/x-chess-pgn").putExtra(Intent.EXTRA_TEXT, pgn);
		// setup runs create, start and resume, so the sent PGN has been read. Idling afterwards
		// lets posted work such as the notation load finish.
		controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
		activity = controller.get();
		fragment = (BoardFragment) activity.getSupportFragmentManager().findFragmentById(R.id.board_fragment);
		ShadowLooper.idleMainLooper();
	}

	void menu(int id) {
		shadowOf(activity).clickMenuItem(id);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Presses the button itself, then idles so the listener's effects, such as a started activity,
	 * are visible.
	 */
	static void click(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		ShadowLooper.idleMainLooper();
	}

	String notation() {
		// Reads the HTML last handed to the notation WebView, so checks see the latest render as
		// the app built it.
		return shadowOf((WebView) activity.findViewById(R.id.wvNotation)).getLastLoadDataWithBaseURL().data;
	}

	/** Waits for the export's AsyncTask to hand its result to the main thread. */
	static AlertDialog awaitDialog(MainActivity activity, String tag) throws InterruptedException {
		// Polls up to 400 times with 25 ms sleeps, about 10 s, because the export runs off the
		// main thread. Each idle lets its posted result show the dialog; on timeout the method
		// returns null.
		for (int i = 0; i < 400; i++) {
			ShadowLooper.idleMainLooper();
			DialogFragment f = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
			if (f != null && f.getDialog() != null) {
				return (AlertDialog) f.getDialog();
			}
			// Watching for the error toast lets a failed export end the wait at once instead of
			// after the full timeout.
			if (activity.getString(R.string.error).equals(ShadowToast.getTextOfLatestToast())) {
				return null;
			}
			Thread.sleep(25);
		}
		return null;
	}

	@Test
	public void deletePreviousMovesStartsTheGameAtTheCurrentMove() {
		start(GAME);
		fragment.game.gotoPly(3); // the user stands on 2. Nf3
		menu(R.id.delete_previous_move);
		// The FEN tag becomes the position before the current move (after 1... e5, White to move).
		// The current move, 2. Nf3, stays as the first move of the shortened game.
		assertEquals("rnbqkbnr/pppp1ppp/8/4p3/4P3/8/PPPP1PPP/RNBQKBNR w KQkq e6 0 2", fragment.game.getTag("FEN"));
		String pgn = PgnUtils.toPgnString(fragment.game);
		assertTrue(pgn, pgn.contains("2. Nf3 Nc6 3. Bb5") && !pgn.contains("e4"));
		// The notation view must change too, not only the game model.
		assertFalse(notation(), notation().contains("e4"));
	}

	@Test
	public void copyAndCutKeepVariationsCommentsAndNags() throws Exception {
		String pgn = "[Event \"E\"]\n\n1. e4 e5 (1... c5 $1 {sharp} 2. Nf3) 2. Nf3 {dev} Nc6 *\n";
		// Copying from ply 0 keeps every move and writes the start position as a FEN tag. The
		// black move after the comment is written as "2... Nc6".
		Game copy = PgnUtils.copyGameUpTo(PgnUtils.parsePgnString(pgn), 0);
		assertEquals("rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1", copy.getTag("FEN"));
		assertTrue(PgnUtils.toPgnString(copy).contains("\n1. e4 e5 (1... c5 $1 {sharp} 2. Nf3) 2. Nf3 {dev} 2... Nc6 *"));
		// Copying from ply 2 starts after 1. e4, so the game opens with "1... e5". It keeps the c5
		// variation, which branches at that same move.
		copy = PgnUtils.copyGameUpTo(PgnUtils.parsePgnString(pgn), 2);
		assertEquals("rnbqkbnr/pppppppp/8/8/4P3/8/PPPP1PPP/RNBQKBNR b KQkq e3 0 1", copy.getTag("FEN"));
		assertTrue(PgnUtils.toPgnString(copy).contains("\n1... e5 (1... c5 $1 {sharp} 2. Nf3) 2. Nf3 {dev} 2... Nc6 *"));
		Game cut = PgnUtils.parsePgnString(pgn);
		cut.gotoPly(2);
		// Cutting at ply 2 drops 2. Nf3 and everything after it. It keeps the variation that
		// replaces 1... e5, and the current ply stays 2.
		PgnUtils.deleteRemainingMoves(cut);
		assertEquals(2, cut.getPly());
		assertTrue(PgnUtils.toPgnString(cut).contains("\n1. e4 e5 (1... c5 $1 {sharp} 2. Nf3) *"));
		cut = PgnUtils.parsePgnString(pgn);
		cut.gotoPly(3); // 1... c5 in the variation
		// Cutting inside the variation removes only the variation's later moves; the main line is
		// untouched.
		PgnUtils.deleteRemainingMoves(cut);
		assertTrue(PgnUtils.toPgnString(cut).contains("\n1. e4 e5 (1... c5 $1 {sharp}) 2. Nf3 {dev} 2... Nc6 *"));
	}

	@Test
	public void deleteRemainingMovesCutsTheGameAtTheCurrentMove() {
		start(GAME);
		fragment.game.gotoPly(2);
		menu(R.id.delete_remaining_move);
		String pgn = PgnUtils.toPgnString(fragment.game);
		// Only the game up to ply 2 remains, and the notation view matches it.
		assertTrue(pgn, pgn.contains("1. e4 e5") && !pgn.contains("Nf3"));
		assertTrue(notation().contains("e5") && !notation().contains("Nf3"));
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void fabExportsGifAndViewOpensIt() throws Exception {
		// The permission is granted before start, so the FAB exports instead of asking for it, as
		// it does in exportErrorsShowTheirToasts.
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start(GAME);
		activity.findViewById(R.id.fab).performClick();
		AlertDialog dialog = awaitDialog(activity, "dialog");
		assertNotNull(ShadowToast.getTextOfLatestToast(), dialog);
		String message = shadowOf(dialog).getMessage().toString();
		// The path starts at the first '/' of the message, after the "Gif saved to " prefix.
		File gif = new File(message.substring(message.indexOf('/')));
		assertTrue(message, message.startsWith("Gif saved to ") && gif.length() > 0);
		// The positive button opens the GIF through a view intent. The intent carries a content
		// URI from the shared provider, grants read permission and names the saved file.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("content", view.getData().getScheme());
		assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("com.dorvinex.common.provider", view.getData().getAuthority());
		assertTrue(view.getData().getPath(), view.getData().getPath().endsWith(gif.getName()));
	}

	@Test
	public void exportErrorsShowTheirToasts() throws Exception {
		// An empty game has nothing to export, so the FAB only shows msg_no_move.
		start("[Event \"E\"]\n\n*\n");
		activity.findViewById(R.id.fab).performClick();
		assertEquals(activity.getString(R.string.msg_no_move), ShadowToast.getTextOfLatestToast());
		start(GAME);
		activity.findViewById(R.id.fab).performClick();
		// Without the storage permission, the FAB requests it instead of exporting.
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
		// The permission answer is delivered directly. A denial must end with the permission error
		// toast and no export.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_err_write_storage), ShadowToast.getTextOfLatestToast());
		// the GIF folder cannot be made (a file stands in its place): the export fails
		assertTrue(new File(activity.getExternalFilesDir(null), "ChessGif").createNewFile());
		shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Clears the earlier toast so that awaitDialog's error check sees only this export's
		// toast.
		ShadowToast.reset();
		// With the permission now granted, the callback starts the export. The export fails
		// because the folder cannot be made, so no dialog appears and awaitDialog returns null.
		activity.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_GRANTED});
		assertEquals(null, awaitDialog(activity, "dialog"));
		assertEquals(activity.getString(R.string.error), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void settingsChosenTakeEffectOnReturn() {
		start(GAME);
		menu(R.id.action_settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		// The settings screen is built from the very intent the menu started.
		PreferenceActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		assertNotNull(settings.findPreference("key_move_delay_seconds"));
		assertNotNull(settings.findPreference("key_last_move_delay_seconds"));
		((CheckBoxPreference) settings.findPreference("key_coordinates")).setChecked(true);
		ColorPreference color = (ColorPreference) settings.findPreference("key_color");
		ListView list = settings.getListView();
		// Position 3 of the preference list opens the colour picker dialog used below.
		list.performItemClick(null, 3, 3);
		ShadowLooper.idleMainLooper();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView rows = dialog.getListView();
		// Row 7 is the wood board named in the preference comment elsewhere; its row must show a
		// swatch and its label.
		View row = rows.getAdapter().getView(7, null, rows);
		assertNotNull(((ImageView) row.findViewById(R.id.colorImage)).getBackground());
		assertEquals("Wood", ((CheckedTextView) row.findViewById(R.id.tvColor)).getText().toString());
		// Row 0 is checked because the stored colour is still the default "0".
		assertTrue(((CheckedTextView) rows.getAdapter().getView(0, null, rows).findViewById(R.id.tvColor)).isChecked());
		rows.performItemClick(row, 7, 7);
		ShadowLooper.idleMainLooper();
		assertEquals("7", color.getValue());
		// Leaving and returning applies the new settings: coordinates on, colour 7, and a caution
		// toast for the wood board.
		controller.pause().stop().restart().start().resume();
		ShadowLooper.idleMainLooper();
		assertTrue(fragment.boardView.showCoordinates);
		assertEquals(7, fragment.boardView.getColor());
		assertEquals(activity.getString(R.string.msg_wood_caution), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aboutDialogButtons() {
		start(GAME);
		menu(R.id.menu_about);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String msg = shadowOf(dialog).getMessage().toString();
		// The message must contain the current year, read from the device clock.
		assertTrue(msg, msg.contains("Chess GIF") && msg.contains("1.0") && msg.contains("feedback@example.com")
				&& msg.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
		// The positive button starts a mail intent, the negative one opens a store page, and the
		// neutral one only closes the dialog.
		click(dialog, AlertDialog.BUTTON_POSITIVE);
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals("feedback@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		menu(R.id.menu_about);
		click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
		assertEquals("market://details?id=com.dorvinex.chessgif", shadowOf(activity).getNextStartedActivity().getDataString());
		menu(R.id.menu_about);
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		click(dialog, AlertDialog.BUTTON_NEUTRAL);
		assertFalse(dialog.isShowing());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void moreAppsOpensDeveloperPageElseToast() {
		start(GAME);
		menu(R.id.menu_more_apps);
		Intent page = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		assertTrue(page.getDataString(), page.getDataString().startsWith("https://play.google.com/store/apps/dev?id="));
		// checkActivities(true) makes Robolectric start only intents that resolve to a known
		// activity. The store page does not resolve here, so the second click must fall back to
		// the toast.
		shadowOf((Application) RuntimeEnvironment.getApplication()).checkActivities(true);
		menu(R.id.menu_more_apps);
		assertEquals(activity.getString(R.string.error_no_google_play_app), ShadowToast.getTextOfLatestToast());
	}
}
