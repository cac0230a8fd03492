/*
 * Drives FileBrowserActivity through Robolectric with the same extras GamesBrowserActivity passes:
 * file filter, recent files and last folder. The helpers share the activity and list fields. start
 * builds the activity, idle runs the main looper and fetches the list again, rows reads the
 * adapter as names, and click and longPress work by name. chosen reads the picked path once the
 * activity finishes. The tests cover storage roots, listing order, EPD conversion on pick,
 * new-file checks, delete with undo, sharing and PieceTextView's font.
 */
package com.dorvinex.common.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvinex.common.R;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.util.FileUtils;
import com.dorvinex.common.util.RecentFiles;
import com.dorvinex.common.views.FontLoader;
import com.dorvinex.common.views.PieceTextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyTypeface;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

/** The file browser as a caller starts it, and PieceTextView. */
@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	Application app = RuntimeEnvironment.getApplication();
	FileBrowserActivity activity;
	ListView list;

	@Before
	public void grant() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
	}

	static File write(File dir, String name, String text) throws Exception {
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/** As GamesBrowserActivity.openFileBrowser starts it. */
	void start(String recent, File lastDir) {
		// A null folder is passed as a null extra, and the browser then opens on its own choice.
		Intent i = new Intent(app, FileBrowserActivity.class).putExtra("file_type", GamesBrowserActivity.fileFilter())
				.putExtra("recent_files", recent).putExtra("LAST_FILE_PATH", lastDir == null ? null : lastDir.getPath());
		activity = Robolectric.buildActivity(FileBrowserActivity.class, i).setup().get();
		idle();
	}

	void idle() {
		// Runs main-looper work due within one second, then looks the list up again, because
		// navigating can change what it shows.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		list = activity.findViewById(android.R.id.list);
	}

	List<String> rows() {
		List<String> names = new ArrayList<>();
		for (int k = 0; k < list.getAdapter().getCount(); k++) {
			File f = (File) list.getAdapter().getItem(k);
			// The adapter's null item is the separator after the recent files, named "-" here so
			// tests can find it.
			names.add(f == null ? "-" : f.getName());
		}
		return names;
	}

	void click(String name) {
		// Looks rows up by name, so a name that is not listed gives index -1.
		shadowOf(list).performItemClick(rows().indexOf(name));
		idle();
	}

	String chosen() {
		// Picking a file finishes the activity and puts the path in KEY_FILE_PATH.
		assertTrue(activity.isFinishing());
		return shadowOf(activity).getResultIntent().getStringExtra("KEY_FILE_PATH");
	}

	void newFile(String name) {
		shadowOf(activity).clickMenuItem(R.id.menu_new_file);
		idle();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.etFileName)).setText(name);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	ActionMode longPress(String name) {
		int pos = rows().indexOf(name);
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(pos), pos, pos);
		// A long press on a row with actions sets the fragment's _actionMode; on other rows it
		// stays null.
		return (ActionMode) fragment()._actionMode;
	}

	FileBrowserFragment fragment() {
		return (FileBrowserFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_main);
	}

	@Test
	public void drawerRootsFoldersUpAndPick() throws Exception {
		String rootPath = FileUtils.getStorageDirectories(app).get(0);
		File root = new File(rootPath);
		File recent = write(new File(root, "old"), "r.pgn", "");
		write(new File(root, "Games"), "b.pgn", "");
		write(root, "a.pgn", "");
		start(recent.getPath(), null);
		// The list starts with the recent file and the separator after it.
		assertEquals(Arrays.asList("r.pgn", "-"), rows().subList(0, 2));
		Menu drawer = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
		assertEquals(rootPath, drawer.getItem(0).getSubMenu().getItem(0).getTitle().toString());
		// Runs the drawer's first item, which goes to the root listing.
		drawer.performIdentifierAction(0, 0);
		idle();
		click("Games");
		// Inside Games only b.pgn is listed.
		assertEquals(Arrays.asList("b.pgn"), rows());
		shadowOf(activity).clickMenuItem(R.id.menu_up);
		idle();
		click("a.pgn");
		assertEquals(new File(root, "a.pgn").getPath(), chosen());
	}

	@Test
	public void listsFoldersFirstThenPgnAndEpdOnlyWithRecentPinned() throws Exception {
		File root = new File(FileUtils.getStorageDirectories(app).get(0)), chess = new File(root, "Chess");
		new File(chess, "zeta").mkdirs();
		new File(chess, "Alpha").mkdirs();
		for (String n : new String[] { "e.pgn", "b.PGN", "a.epd", "c.txt", ".h.pgn" })
			write(chess, n, "");
		write(root, "r.pgn", "");
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		for (String p : new String[] { chess + "/e.pgn", root + "/gone.pgn", root + "/r.pgn", chess + "/b.PGN", root + "/r.pgn" })
			RecentFiles.addRecentFile(p, prefs);
		start(prefs.getString("recent_files", null), null);
		assertEquals(chess.getPath(), activity.getTitle().toString());
		// Pinned at the top are r.pgn then b.PGN, newest first: the repeated r.pgn appears once,
		// and gone.pgn and e.pgn are absent. After the separator come the folders, sorted ignoring
		// case, then a.epd, b.PGN and e.pgn; c.txt and the hidden .h.pgn are left out.
		assertEquals(Arrays.asList("r.pgn", "b.PGN", "-", "Alpha", "zeta", "a.epd", "b.PGN", "e.pgn"), rows());
		click("-");
		// Clicking the separator does nothing, and the browser stays open.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void epdPickedIsConvertedToPgn() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "epd");
		write(dir, "t.epd", "4k3/8/8/8/8/8/8/4K2R w K - bm O-O; id \"castle\"; c0 \"short\"\n");
		start(null, dir);
		click("t.epd");
		String path = chosen();
		// Picking an .epd converts it beside itself under its name plus .pgn and returns that new
		// path.
		assertEquals(new File(dir, "t.epd.pgn").getPath(), path);
		// The converted file keeps the EPD id as its Id tag.
		assertEquals("castle", PgnUtils.parsePgnString(new String(Files.readAllBytes(new File(path).toPath()))).getTag("Id"));
	}

	@Test
	public void epdWithPgnSiblingReturnsTheSiblingUnchanged() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "epd");
		write(dir, "t.epd", "4k3/8/8/8/8/8/8/4K2R w K - bm O-O;\n");
		File pgn = write(dir, "t.epd.pgn", "1. e4 *\n");
		start(null, dir);
		click("t.epd");
		assertEquals(pgn.getPath(), chosen());
		// An existing .pgn sibling is returned as it is, with no conversion written over it.
		assertEquals("1. e4 *\n", new String(Files.readAllBytes(pgn.toPath())));
	}

	@Test
	public void newFileFromMenu() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "new");
		dir.mkdirs();
		start(null, dir);
		newFile("games");
		assertEquals(new File(dir, "games.pgn").getPath(), chosen());
		assertTrue(new File(dir, "games.pgn").isFile());
	}

	@Test
	public void newFileNeedsMoreThanThreeCharactersAndANewName() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "new");
		write(dir, "older.pgn", "x");
		start(null, dir);
		newFile("abc");
		// "abc" has only three characters, so it is refused and no file is made.
		assertFalse(new File(dir, "abc.pgn").exists());
		newFile("older");
		// An existing name gives the file_exists toast, and the browser stays open.
		assertEquals(app.getString(R.string.file_exists), ShadowToast.getTextOfLatestToast());
		assertFalse(activity.isFinishing());
		newFile("x.pgn");
		// The length rule counts the typed text, so "x.pgn" passes at five characters, and the
		// typed .pgn is not added twice.
		assertEquals(new File(dir, "x.pgn").getPath(), chosen());
	}

	@Test
	public void deleteWithUndoAndShare() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "del");
		File f = write(dir, "g.pgn", "1. e4 *");
		start(null, dir);
		longPress("g.pgn").getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		idle();
		assertFalse(f.exists());
		// Delete removes the file at once and the row goes with it, while the undo bar offers it
		// back.
		assertEquals(Arrays.asList(), rows());
		View bar = activity.findViewById(R.id.undobar);
		assertEquals(View.VISIBLE, bar.getVisibility());
		bar.findViewById(R.id.undobar_button).performClick();
		idle();
		// Undo brings back both the file and its row.
		assertEquals(Arrays.asList("g.pgn"), rows());
		longPress("g.pgn").getMenu().performIdentifierAction(R.id.menu_context_share, 0);
		// Share starts a chooser whose EXTRA_INTENT is the ACTION_SEND.
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// The stream goes through the app's own provider, named after the package plus .provider,
		// and reads back the file's text.
		assertEquals(app.getPackageName() + ".provider", uri.getAuthority());
		assertEquals("1. e4 *", new Scanner(app.getContentResolver().openInputStream(uri)).nextLine());
	}

	/** A delete made while the undo bar fades out shows the bar again. */
	@Test
	public void deleteDuringTheUndoBarsFadeShowsIt() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "fade");
		write(dir, "g.pgn", "");
		write(dir, "h.pgn", "");
		start(null, dir);
		longPress("g.pgn").getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		idle();
		View bar = activity.findViewById(R.id.undobar);
		// The undo click starts the bar's fade-out.
		bar.findViewById(R.id.undobar_button).performClick();
		// A few frames into the fade-out.
		for (int frame = 0; frame < 6; frame++) shadowOf(Looper.getMainLooper()).runOneTask();
		longPress("h.pgn").getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		idle();
		// The second delete makes the half-faded bar fully visible again.
		assertEquals(View.VISIBLE, bar.getVisibility());
	}

	/** Share works in the folder the browser opens on, the drawer's first root. */
	@Test
	public void shareInTheFirstRoot() throws Exception {
		write(new File(FileUtils.getStorageDirectories(app).get(0)), "s.pgn", "1. d4 *");
		// With no recent list and no folder, the browser opens on the first storage root.
		start(null, null);
		longPress("s.pgn").getMenu().performIdentifierAction(R.id.menu_context_share, 0);
		Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("1. d4 *", new Scanner(app.getContentResolver().openInputStream(uri)).nextLine());
	}

	@Test
	public void onlyPgnFilesGetActionsAndANewSelectionMakesDeleteFinal() throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "del");
		new File(dir, "sub").mkdirs();
		File a = write(dir, "a.pgn", ""), b = write(dir, "b.pgn", "");
		write(dir, "c.epd", "");
		start(null, dir);
		assertNull(longPress("c.epd"));
		// An .epd file and a folder get no action mode.
		assertNull(longPress("sub"));
		longPress("a.pgn").getMenu().performIdentifierAction(R.id.menu_context_delete, 0);
		idle();
		// Starting a new selection and closing it makes the pending delete of a.pgn final.
		longPress("b.pgn").finish();
		// No a.pgn.pgd file is left beside the deleted file.
		assertFalse(new File(a + ".pgd").exists());
		activity.findViewById(R.id.undobar_button).performClick();
		idle();
		// Undo after that brings nothing back, and b.pgn, which was only selected, is untouched.
		assertFalse(a.exists());
		assertTrue(b.exists());
	}

	@Test
	public void pieceTextViewShowsChessCasesFont() {
		TextView view = new PieceTextView(app, null);
		Typeface font = FontLoader.loadTypeface(app, "ChessCases.ttf");
		// The view's typeface is the same object that loadTypeface returns for ChessCases.ttf.
		assertSame(font, view.getTypeface());
		assertEquals("ChessCases.ttf", ((ShadowLegacyTypeface) Shadow.extract(font)).getFontDescription().getFamilyName());
	}
}
