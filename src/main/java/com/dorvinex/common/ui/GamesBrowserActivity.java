/*
 * Lists the games of a PGN or EPD file and hands the chosen game number back to the calling
 * activity through setResult. LoadGamesTask opens the file, then refreshTask runs on a
 * single-thread executor and reads games in batches. onScroll asks for the next batch when the
 * last visible row reaches PgnCache.loadedCount, and detaches itself until refreshTask reattaches
 * it. A text filter from the search box and a board-position filter from the mini board narrow the
 * list through the adapter; onStop saves both to preferences and init restores them. The static
 * games cache, its saved list state and the stored scroll position, file time and game count let a
 * later instance resume without rereading an unchanged file.
 */
package com.dorvinex.common.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.Tracker;
import com.dorvinex.common.R;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.BoardTheme;
import com.dorvinex.common.notation.ClockSnapshot;
import com.dorvinex.common.notation.PgnCache;
import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.notation.StringCallback;
import com.dorvinex.common.util.AccessibilityHelper;
import com.dorvinex.common.util.BoardUtils;
import com.dorvinex.common.util.FileDownloadTask;
import com.dorvinex.common.util.FileUtils;
import com.dorvinex.common.util.PermissionUtils;
import com.dorvinex.common.util.PreferencesCompat;
import com.dorvinex.common.util.RecentFiles;
import com.dorvinex.common.view.GameEntry;
import com.dorvinex.common.views.BaseBoardView;
import app.position.Board;

import java.io.File;
import java.io.FileNotFoundException;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

@SuppressLint("NewApi")
public class GamesBrowserActivity extends ThemedActivity implements TextWatcher, AnimationListener, OnScrollListener, StringCallback{

	/**
	 * Set near the end of init, so getInstance returns null before the first successful init.
	 */
	private static GamesBrowserActivity instance;
	/**
	 * Static, and created in init only when null, so the loaded games and their savedState outlive
	 * a single activity instance.
	 */
	public static PgnCache games;

	public GamesBrowserAdapter adapter;

	public LayoutInflater inflater;

	/**
	 * Non-null while the contextual delete mode is showing; long clicks are ignored during that
	 * time.
	 */
	protected Object actionMode;
	private SharedPreferences prefs;
	public static Tracker tracker;

	/**
	 * Recreated in onCreate; loadFile posts message 1 to it, and the message codes are handled by
	 * UiHandler.
	 */
	public static UiHandler handler;
	private EditText searchBox;

	private boolean permissionGranted;
	private static final String TAG = GamesBrowserActivity.class.getSimpleName();

	/**
	 * Holds the activity through a WeakReference, so a message that arrives after the activity is
	 * gone is dropped. Code 1 opens the file browser in first-load mode, 2 redraws the list and
	 * clears needsRefresh, 3 inserts msg.obj into PgnCache.games at position arg1, and 4 only
	 * redraws.
	 */
	public static class UiHandler extends Handler{

		private final WeakReference<GamesBrowserActivity> activityRef;

		public UiHandler(final GamesBrowserActivity activity)
		{
			activityRef = new WeakReference<GamesBrowserActivity>(activity);
		}

		@Override
		public void handleMessage(final Message msg)
		{
			final GamesBrowserActivity activity = activityRef.get();
			if(activity!=null){
				switch(msg.what){
				case 1:
	                activity.openFileBrowser(true);
	                activity.progressBar.setVisibility(View.GONE);
	                break;

	            case 2:
	            	AppUtils.logDebug("GBA hm needsrefresh "+activity.needsRefresh);
	            	if(activity.adapter!=null){
	            		activity.adapter.notifyDataSetChanged();				
	            		activity.needsRefresh = false;
	            	}
	                break;

	            case 3:
	            	int off = msg.arg1;
	                
	                AppUtils.logDebug("GBA hm "+PgnCache.games.size()+" ctr "+off );
                	PgnCache.games.add(off, (GameEntry)msg.obj);

	                break;

	            case 4:
	            	if(activity.adapter!=null)
						activity.adapter.notifyDataSetChanged();				
					break;

				}
			}

		}
	};

	/**
	 * Builds a cache key from the file path hash, the file's modification time and the adapter's
	 * listId, so the key changes when the file is edited or another board filter is chosen.
	 * Returns -1 when no file is open, and onStop then skips writing the cache.
	 */
	public long shortId() {

		if(!TextUtils.isEmpty(currentPath)){
			File f = new File(currentPath);
			return f.getAbsolutePath().hashCode()+f.lastModified() + adapter.listId;
		}
		return -1;
	}

	String pgnListCacheDir() {

		return getExternalCacheDir() + File.separator + "search";
	}

	private int lastVisible;
	private boolean firstRun;
	private ExecutorService executor;

	private Animation slideInAnim;
	private Animation slideOutAnim;

	/**
	 * Order matters here. prefs, boardView and searchBox must exist before loadIntent and
	 * restoreSearch use them. The adapter must exist before restoreSearch, because setting the
	 * search text fires onTextChanged and so calls the adapter's filter.
	 */
	private void init() {
		slideInAnim = AnimationUtils.loadAnimation(this, R.anim.top_slide_in);
		slideOutAnim = AnimationUtils.loadAnimation(this, R.anim.top_slide_out);
		slideInAnim.setAnimationListener(this);
		slideOutAnim.setAnimationListener(this);

		searchLayout = (LinearLayout) findViewById(R.id.searchLayout);
		initSearchBox();
		boardView = (BaseBoardView) findViewById(R.id.boardView);
		progressBar = findViewById(R.id.progressBar);
		inflater = getLayoutInflater();
		prefs = PreferenceManager.getDefaultSharedPreferences(GamesBrowserActivity.this);
		// Only the first instance creates the cache; later instances reuse the games already read.
		if(games == null){
			games = new PgnCache();
		}
		// A single thread runs the batch loads one after another, in the order scheduleLoad
		// submits them.
		executor = Executors.newSingleThreadExecutor();

		listView = (ListView) findViewById(R.id.mcaListGames);
		Intent intent = getIntent();
		if(intent.hasExtra("reset") && games!=null){
			AppUtils.logDebug("GBA hOC doreset ");
			clearCache();
		}

		// -1 means no game came with the intent, and onBackPressed then finishes without returning
		// a game.
		currentGame = -1;

		if(intent.hasExtra("KEY_CURRENT_GAME_NO"))
			currentGame = intent.getIntExtra("KEY_CURRENT_GAME_NO", -1);

		// Returns the board id of a saved board filter, or -1; the adapter uses it as its listId.
		long restoredListId = loadIntent(intent);

		listView.setFastScrollEnabled(true);

		adapter = new GamesBrowserAdapter(this, R.id.tvGameInfo, currentGame, restoredListId, darkTheme);

		restoreSearch(restoredListId);

		// A filter restored from the last session makes the search bar start open.
		if(adapter.hasActiveFilter()){
			searchVisible = true;
			searchLayout.setVisibility(View.VISIBLE);
			Toast.makeText(this, "Board search filter is ON", Toast.LENGTH_LONG).show();
		}

		listView.setAdapter(adapter);

		listView.setOnScrollListener(this);

		listView.setOnItemClickListener(new OnItemClickListener(){

			@Override
			public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

				// The keyboard is only open while there is search text, so it is hidden only in
				// that case.
				if(searchBox.getText()!=null && searchBox.getText().length() > 0){
					hideKeyboard();
				}

				// returnGame calls finish itself, so animateClose only sets the exit transition.
				returnGame( position);
				animateClose();
			}
		});

		listView.setOnItemLongClickListener(new OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(final AdapterView<?> parent, final View view, final int position, final long id) {
				// Only one contextual mode at a time; a second long click is not handled while one
				// is open.
				if(actionMode!=null)
					return false;
				selectedView = view;

				actionMode = startSupportActionMode( actionCallback );
				TextView tv = (TextView) view.findViewById(R.id.tvGameInfo);
				// Marks the chosen row. onDestroyActionMode calls notifyDataSetChanged so the rows
				// are bound again.
				tv.setTextColor(Color.RED);
				// A position in the list the adapter currently shows, which may be filtered, not a
				// game number in the file.
				selectedPosition  = position;

				return true;
			}
		});

		instance = this;
		// currentPath is still empty at this point, so this gives the stored last_pgn_path, or ""
		// when none was saved.
		String lastFilePath = lastFilePath();

		if(intent.hasExtra("KEY_FILE_PATH")){
			final String path = intent.getStringExtra("KEY_FILE_PATH");

			AppUtils.logDebug("GBA hOC "+path);

			// A URL is downloaded into the Download folder of external storage, or into the
			// storage root when that folder is missing. This activity is passed as the
			// StringCallback, and accept opens the downloaded path.
			if(path.startsWith("http")){
				progressDialog = ProgressDialog.show(this, "", getString(R.string.download_please_wait));

				FileDownloadTask downloader = new FileDownloadTask(this);
				String downloadPath = Environment.getExternalStorageDirectory().getPath();
				downloadPath+=File.separator+"Download";

				String downloadDest = new File(downloadPath).exists()? downloadPath : Environment.getExternalStorageDirectory().getPath();

				downloader.execute(path, downloadDest);

			} else if(!lastFilePath.equals(path)) {
				openGame(-1, path);
			}  else 
				loadLastFile(lastFilePath);
		} else
			loadLastFile(lastFilePath);

		getWindow().setSoftInputMode (WindowManager.LayoutParams .SOFT_INPUT_STATE_ALWAYS_HIDDEN) ;

		if(tracker!=null)
			AppUtils.trackScreenView(tracker, TAG);
	}

	public static GamesBrowserActivity getInstance() {
		return instance;
	}

	/**
	 * Request code 1 is handled in onActivityResult. On a first load the last folder and recent
	 * files are not passed. Otherwise the folder of currentPath is, for example "/sdcard/pgn" for
	 * "/sdcard/pgn/a.pgn".
	 */
	public void openFileBrowser(final boolean firstLoad) {
		AppUtils.logDebug("GBA lFBA "+firstLoad+" "+currentPath);

    	Intent intent = new Intent(GamesBrowserActivity.this, FileBrowserActivity.class);
    	if(!firstLoad){
	    	if(!TextUtils.isEmpty(currentPath)){
	    		int index = currentPath.lastIndexOf('/');
	    		if(index > -1){
	    			intent.putExtra("LAST_FILE_PATH", currentPath.substring(0, index));
	    		}
	    	}

	    	intent.putExtra("recent_files", prefs.getString("recent_files", null));
    	}

    	intent.putExtra("dontallownewfile", true);
    	intent.putExtra("file_type", fileFilter());
    	startActivityForResult(intent, 1);

		animateOpen();
	}

	/**
	 * Two comma-separated regular expressions that match names ending in .pgn and .epd.
	 */
	public static String fileFilter() {
		return ".*\\.pgn"+","+".*\\.epd";
	}

	private String currentPath;

	@SuppressLint("NewApi")
	private void animateClose() {
		overridePendingTransition(R.anim.fade_in, R.anim.right_slide_out);
	}

	private void animateOpen() {
		overridePendingTransition(R.anim.right_slide_in, R.anim.fade_out);
	}

	@Override
	public void afterTextChanged(final Editable s) {
	}

	@Override
	public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

	}

	/**
	 * Filtering runs on every keystroke; clearing the text also goes through here with an empty
	 * sequence.
	 */
	@Override
	public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
		filterGames(s);
	}

	/**
	 * Writes PgnCache.getSlots() to a file named by key in pgnListCacheDir, on a new thread so the
	 * UI thread does not wait for disk. Nothing is written when the slots are null.
	 */
	public void saveSearchCache(final String key) {

		Thread t = new Thread(){

			@Override
			public void run(){

				ClockSnapshot[] slots = PgnCache.getSlots(); 
				if(slots!=null){
					String pathstr = pgnListCacheDir();
					File f = new File(pathstr);
					if(!f.exists())
						f.mkdir();
					pathstr += File.separator + key;
					FileUtils.writeObjectToFile(slots, pathstr);
				}
			}
		};

		t.start();
	}

	protected int selectedPosition = -1;
	protected View selectedView;
	public View progressBar;

	private int boardColor;

	private String searchFen;

	private LinearLayout searchLayout;

	private boolean searchVisible;	

	private final android.support.v7.view.ActionMode.Callback actionCallback = new android.support.v7.view.ActionMode.Callback() {

		// Called when the action mode is about to start and allows you to set up the menu items
		@Override
		public boolean onCreateActionMode(final android.support.v7.view.ActionMode mode, final Menu menu) {
			mode.getMenuInflater().inflate(R.menu.contextual_games_options, menu);

			return true;
		}

		// Use this method to update action items
		@Override
		public boolean onPrepareActionMode(final android.support.v7.view.ActionMode mode, final Menu menu) {
			return false; // Return false if nothing is done
		}

		// Deletes the selected game
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(final android.support.v7.view.ActionMode mode, final MenuItem item) {
			// ctr is the number of the following game. getGameOffset receives it with the entry's
			// line and byte offset, and its result is the end line passed to replacePgnLines,
			// which replaces the game's lines from entry.lineNumber in the file on disk. The
			// in-memory lists change only when replacePgnLines returns something other than
			// Long.MAX_VALUE.
			if(item.getItemId() == R.id.menu_context_delete){
				
				try {
					GameEntry entry = adapter.currentGames().get(selectedPosition);
					final int gameToDelete = entry.index;
					int ctr = gameToDelete + 1;

					int to = games.getGameOffset(ctr, currentPath, entry.lineNumber, entry.byteOffset);

					final long off = FileUtils.replacePgnLines("", entry.lineNumber, to, currentPath);

					if(off!=Long.MAX_VALUE){
						deleteGame(off, entry.lineNumber - to, gameToDelete);
					}
				} catch (Exception e) {
					e.printStackTrace();

					Toast.makeText(GamesBrowserActivity.this, R.string.error, Toast.LENGTH_SHORT).show();
				}

			}
			mode.finish();

			return false;
		}

		// Keeps the cache in step with the rewritten file. The count is decreased, the game is
		// removed by its file index and, under a filter, the row by its list position. adjustGames
		// then shifts the line and byte offsets of the later games. For example, deleting one game
		// out of 100 makes the title show 99. dataChanged makes onBackPressed return a game so the
		// caller reloads the edited file.
		private void deleteGame(final long pos, final int linesDeleted, final int gameNo) {

			AppUtils.logDebug("GBA oGD lines "+linesDeleted);
			games.totalGames--;
			PgnCache.games.remove(gameNo);
			// The size check keeps a stale position from going past the end of the pending list.
			if(adapter.hasActiveFilter() && PgnCache.pendingGames!=null && selectedPosition < PgnCache.pendingGames.size()){
				PgnCache.pendingGames.remove(selectedPosition);
			}

			PgnCache.adjustGames(gameNo, linesDeleted, pos, true);

			adapter.notifyDataSetChanged();
			showTitle(currentPath, -1);
			dataChanged = true;
		}

		// Called when the user exits the action mode
		@Override
		public void onDestroyActionMode(final android.support.v7.view.ActionMode mode) {
			AppUtils.logDebug("GBA oDAM");
			actionMode = null;
			adapter.notifyDataSetChanged();
		}
	};

	protected boolean dataChanged;

	private ProgressDialog progressDialog;

	/**
	 * Shows the progress bar before the adapter's filter runs.
	 */
	public void filterGames(final CharSequence seq) {
		if(adapter!=null){
			if(adapter.getFilter()!=null){
				progressBar.setVisibility(View.VISIBLE);
				adapter.getFilter().filter(seq);
			}
		}
	}

	/**
	 * Callback for the download started in init: a null path means the download failed.
	 */
	@Override
	public void accept(final String filepath) {
		if(progressDialog!=null)
			progressDialog.dismiss();

		if(filepath!=null){
			openGame(-1, filepath);
		}	else 
			Toast.makeText(this, R.string.error_downloading, Toast.LENGTH_LONG).show();
	}

	/**
	 * Uses the name after the last separator, passed through FileUtils.stripExtension. A filtered
	 * value of -1 or less picks the unfiltered title; 0 or more shows that count beside
	 * games.totalGames.
	 */
	public void showTitle(final String path, final int filtered) {
		String fileName = FileUtils.stripExtension(path.substring(path.lastIndexOf(File.separator)+1));

		String title;

		if(filtered > -1)
			title = getString(R.string.title_games_filtered, fileName, filtered, games.totalGames);
		else
			title = getString(R.string.title_games, fileName, games.totalGames);

		setTitle(title);
	}

	/**
	 * Opens the file off the UI thread. params[0] is the path and params[1] the known game count
	 * as text, "-1" when unknown. The file is opened only when PgnCache.pgnReader is null, so a
	 * reader left open would be reused; that is why openGame clears the cache first.
	 */
	private static class LoadGamesTask extends AsyncTask {

		private final GamesBrowserActivity owner;
		/**
		 * Read by onScroll on the UI thread, so a scroll cannot start a batch while the file is
		 * still being opened.
		 */
		public boolean loading;

		public LoadGamesTask(final GamesBrowserActivity owner) {
			this.owner = owner;
		}

		protected String loadGames(final String... params) {
			loading = true;
			String filepath = params[0];
			int totalGames = Integer.parseInt(params[1]);

			AppUtils.logDebug("GBA GLT totalgames "+totalGames);

			try {
				if(PgnCache.pgnReader == null)
					games.open(filepath, totalGames, owner);
				return filepath;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return null;
			}
		}

		@Override
		protected Object doInBackground(final Object[] params) {
			return loadGames((String[]) params);
		}

		/**
		 * Runs on the UI thread through onPostExecute. AsyncTask skips onPostExecute for a
		 * cancelled task, as after onPause, so then no first batch is scheduled and loading stays
		 * set. A null or empty path means the file was not found.
		 */
		protected void onLoaded(final String  filepath) {
			super.onPostExecute(filepath);

			if(TextUtils.isEmpty(filepath)){
				Toast.makeText(owner, owner.getString(R.string.file_not_found, owner.currentPath), Toast.LENGTH_LONG).show();
			} else {
				owner.scheduleLoad(true);
				owner.showTitle(filepath, -1);
			}

			loading = false;
		}

		@Override
		protected void onPostExecute(final Object result) {
			onLoaded((String)result);
		}
	}

	/**
	 * The modification time and game count saved here are checked by loadLastFile to decide
	 * whether the stored count still fits the file.
	 */
	private void saveScrollState(final int index, final int top) {
		if(currentPath!=null){
			Editor editor = prefs.edit();

			editor.putInt("last_scroll_index", index);
			editor.putInt("last_scroll_top", top);

			editor.putLong("last_mod_time", new File(currentPath).lastModified());
			editor.putInt("total_games", games.totalGames);

			PreferencesCompat.applyChanges(editor);
		}
	}

	/**
	 * From onActivityResult, total is the result code, and RESULT_OK is -1, so only an accepted
	 * pick starts loading. Other codes only record the path.
	 */
	private void openGame(final int total, final String path) {
		scrollRestored = true;
		// The reader and games of the previous file are dropped, or the new file is never opened.
		clearCache();

		if(total == -1)
			loadFile(path, -1);
		currentPath = path;
		savePath(currentPath);
	}

	/**
	 * Setting the saved term into the search box fires onTextChanged, so the restored text filter
	 * runs at once.
	 */
	private void restoreSearch(final long cacheKey) {

		String term = prefs.getString("searchterm", "");

		if(!TextUtils.isEmpty(term)){
			adapter.filterText = term;
			searchBox.setText(term);
		}

		if(!TextUtils.isEmpty(searchFen)){
			Board b = new Board(searchFen);
			b.getId();
		}
	}

	/**
	 * With no path, the title says so and message 1 opens the file browser 1.5 seconds later, in
	 * first-load mode.
	 */
	private void loadFile(final String path, final int total) {

		AppUtils.logDebug("GBA lF "+path+" total from pref "+total);

		if (!TextUtils.isEmpty(path)){
			progressBar.setVisibility(View.VISIBLE);
			currentPath = path;
			loadTask = new LoadGamesTask(this);
			loadTask.execute(new String[]{path, String.valueOf(total)});
		} else {
			setTitle(R.string.no_game_file_loaded);
			handler.sendEmptyMessageDelayed(1, 1500);
		}
	}

	private LoadGamesTask loadTask;
	private int currentGame;
	private boolean scrollRestored = false;
	private BaseBoardView boardView;
	private String fen;
	private boolean scrolling;
	private ListView listView;

	/**
	 * A negative color is clamped to 0. The board is drawn from searchFen through
	 * PgnUtils.decodeBitboard and flipped when asked, and the blue frame shows that a board filter
	 * is active.
	 */
	private void updateBoard(final boolean flip) {

		if(boardColor < 0)
			boardColor = 0;

		boardView.setFlipped(flip);
		boardView.setColor(boardColor);

		byte[] pos = PgnUtils.decodeBitboard(searchFen);

		if(flip)
			pos =  BoardUtils.flipBoard(pos);

		boardView.setPosition(pos);
		((FrameLayout)boardView.getParent()).setBackgroundColor(Color.BLUE);
	}

	/**
	 * Reads the flip state, color and fen of the main board from the intent; fen is what
	 * onBoardClick later uses as a new filter. The active board filter comes from the searchfen
	 * preference that saveSearch wrote.
	 */
	private long loadIntent(final Intent intent) {

		boolean flip = false;
		long out = -1;

		if(intent!=null){
			flip = intent.getBooleanExtra("flipped", false);
			boardColor = intent.getIntExtra("color", 0);
			fen = intent.getStringExtra("fen");
		}

		searchFen = prefs.getString("searchfen", null);

		if(!TextUtils.isEmpty(searchFen)){
			Board b = new Board(searchFen);
			out = b.getId();
			updateBoard(flip);
		} else
			resetBoardFilter();

		return out;
	}


	/**
	 * A stored time of 0 means nothing was saved. Any difference from the file's current time
	 * clears the cache and passes -1 so the games are counted again. For example, a stored time of
	 * 1000 against a file time of 2000 clears the cache. File.lastModified returns 0 for a missing
	 * file.
	 */
	private void loadLastFile(final String lastFilePath) {
		AppUtils.logDebug("GBA roLF "+lastFilePath);

		final long lastMod = prefs.getLong("last_mod_time", 0);

		boolean modified = lastMod != new File(lastFilePath).lastModified();

		int totalGames = -1;

		if(lastMod == 0 || modified){//file changed between two application sessions
			clearCache();
		} else
			totalGames = prefs.getInt("total_games", -1);

		loadFile(lastFilePath, totalGames);
	}

	/**
	 * The flag is stored in a field that refreshTask reads when it runs. A finishing activity
	 * submits nothing.
	 */
	private void scheduleLoad(final boolean firstRun) {

        AppUtils.logDebug("GBA eLR "+firstRun);

        this.firstRun = firstRun;
        if(!isFinishing())
        	executor.submit(refreshTask);
    }

	/**
	 * Set when onScroll asks for a batch and cleared by handler message 2.
	 */
	private boolean needsRefresh = true;

	//Runnable task to load games in the background
	Runnable refreshTask = new Runnable() {

		@Override
		public void run() {

			final Parcelable state = games.savedState;

			AppUtils.logDebug("GBA run isfirst "+firstRun);

			if(firstRun){

				if(state!=null){

					runOnUiThread(new Runnable(){

						@Override
						public void run() {

							AppUtils.logDebug("GBA run()");

							adapter.applyFilter();

							listView.setAdapter(adapter);

							// scrollRestored is set once a new file is opened or the user scrolls,
							// so the old position does not override it.
							if(!scrollRestored)
								listView.onRestoreInstanceState(state);
							progressBar.setVisibility(View.GONE);
							adapter.notifyDataSetChanged();
						}
					});
				} else{
					AppUtils.logDebug("GBA run no cache "+lastVisible);
					runOnUiThread(new Runnable(){
						@Override
						public void run() {
							progressBar.setVisibility(View.VISIBLE);
						}});

					games.loadGames(lastVisible);
					runOnUiThread(new Runnable(){

						@Override
						public void run() {
							adapter.applyFilter();

							if(!scrollRestored){
								int index = savedScrollIndex();
								int top = savedScrollTop();
								listView.setSelectionFromTop(index, top);
							}
							// A filter may match few of the loaded games, so another batch is
							// queued to fill the list, and the progress bar stays up.
							if(adapter.hasActiveFilter()){
								scheduleLoad(false);
							} else
								progressBar.setVisibility(View.GONE);

						}});

				}
			}  else {
				games.loadGames(lastVisible);
				runOnUiThread(new Runnable(){

					@Override
					public void run() {
						adapter.applyFilter();
						if(!adapter.hasActiveFilter()){
							progressBar.setVisibility(View.GONE);
						}
					}
				});
			}

			// Reattaches the listener that onScroll removed, so only one batch is requested at a
			// time. The list calls onScroll as the listener is set, so this runs on the UI thread.
			runOnUiThread(new Runnable(){
				@Override
				public void run() {
					listView.setOnScrollListener(GamesBrowserActivity.this);
				}
			});
		}

	};


	/**
	 * Stores the path read later by lastFilePath and adds it to the recent files passed to the
	 * file browser.
	 */
	private void savePath(final String currentPath) {

		Editor editor = prefs.edit();
		editor.putString("last_pgn_path", currentPath);
		PreferencesCompat.applyChanges(editor);
		RecentFiles.addRecentFile(currentPath, prefs);
	}

	/**
	 * Groups the game count into a range label for the analytics event; 120 gives "101-200".
	 * Counts of 0 or less fall in "0-10", and counts above 50000 give null.
	 */
	private String countBucket(final int totalGames) {

		String key = null;

		if(totalGames <= 10){
			key = "0-10";
		} else if(totalGames <= 50){
			key = "11-50";
		} else if(totalGames <= 100)
			key = "51-100";
		else if(totalGames <= 200)
			key = "101-200";
		else if(totalGames <= 400)
			key = "201-400";
		else if(totalGames <= 800)
			key = "401-800";
		else if(totalGames <= 1600)
			key = "801-1600";
		else if(totalGames <= 5000)
			key = "1601-5000";
		else if(totalGames <= 10000)
			key = "5001-10000";
		else if(totalGames <= 50000)
			key = "10001-50000";

		return key;
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Clears the stop set by the open_pgn menu item, so loading may resume even when the
		// browser returns no file.
		games.stopped = false;

		if(data!=null){
			// A new file drops the saved list state and the loaded games before openGame, so the
			// first run of refreshTask does not restore the old position.
			if(requestCode == 1){
				games.savedState = null;
				listView.setAdapter(adapter);
				needsRefresh = true;
				scrolling = false;

				String filePath = data.getStringExtra("KEY_FILE_PATH");
				adapter.highlightIndex = -1;
				games.reset();
				openGame(resultCode, filePath);
			}
		}
	}

	/**
	 * Shared by both slide animations. searchVisible is toggled right after startAnimation, so at
	 * the end it already holds the new state and the bar is hidden only after sliding out.
	 */
	@Override
	public void onAnimationEnd(final Animation animation) {
		
		if(!searchVisible)
			searchLayout.setVisibility(LinearLayout.GONE);

	}

	@Override
	public void onAnimationRepeat(final Animation animation) {
		
	}

	@Override
	public void onAnimationStart(final Animation animation) {
		
	}

	/**
	 * After a deletion the caller's game must be returned again so it reloads the edited file. A
	 * game number past the new end is clamped; with 10 games left, 12 becomes 9. A number equal to
	 * the total is clamped in returnGame.
	 */
	@Override
	public void onBackPressed() {
		AppUtils.logDebug("GBA oBP");
		if(dataChanged && currentGame!=-1){

			if(currentGame > games.totalGames && games.totalGames > 0)
				currentGame = games.totalGames - 1;

			returnGame(currentGame);
		} else
			super.onBackPressed();

		animateClose();
	}

	/**
	 * Acts as a toggle. An active board filter is cleared and listId goes back to -1. Otherwise
	 * the position of the main board, if one was passed, becomes the filter and its board id the
	 * listId. The text filter then runs again, so both filters apply together.
	 */
	public void onBoardClick(final View v) {

		AppUtils.logDebug("GBA oBC, filtered fen "+searchFen);

		if(!TextUtils.isEmpty(searchFen)){
			searchFen = null;
			resetBoardFilter();
			adapter.listId = -1;
			adapter.notifyDataSetChanged();
		} else if(TextUtils.isEmpty(fen)){
			Toast.makeText(this, "Please set up a position on the Main Board screen", Toast.LENGTH_LONG).show();
		} else{

			Toast.makeText(getApplicationContext(), R.string.search_board_position , Toast.LENGTH_LONG).show();

			searchFen = fen;
			Board b = new Board(searchFen);
			final long id = b.getId();
			updateBoard(false);

			adapter.listId = id;
			adapter.notifyDataSetChanged();
		}

		filterGames(searchBox.getText());	
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtils.logDebug("GBA oCr");

		// Created before init, since init may post to it through loadFile.
		handler = new UiHandler(this);

		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		}
		
		setContentView(R.layout.common_layout_games_list);

		permissionGranted = PermissionUtils.hasStoragePermission(this);
		
		// Without storage permission the views stay unset until onRequestPermissionsResult runs
		// init.
		if(permissionGranted){
			init();
		} else {
			// request code 2 is handled in onRequestPermissionsResult
			PermissionUtils.requestStoragePermission(this, 2);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_games_browser, menu);

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		AppUtils.logDebug("GBA oD");
		if(executor!=null)
			executor.shutdown();
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		AppUtils.logDebug("GBA oOIS "+item.getTitle());

		// Toggles the search bar with its slide animation and shows or hides the keyboard to
		// match.
		if(item.getItemId() == R.id.search_games){
			if(searchVisible){
				searchLayout.startAnimation(slideOutAnim);
				hideKeyboard();
			} else{
				searchLayout.startAnimation(slideInAnim);
				searchLayout.setVisibility(LinearLayout.VISIBLE);

				searchBox.requestFocus();
				showKeyboard();
			}
			searchVisible = !searchVisible;
		} else if(item.getItemId() == R.id.open_pgn){
			// Stops further loading and drops a pending message 1, so the delayed first-load
			// browser does not open a second time.
			games.stopped = true;
			handler.removeMessages(1);
			if(loadTask!=null && loadTask.getStatus()==AsyncTask.Status.RUNNING)
				loadTask.cancel(true);
			openFileBrowser(false);
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		super.onPause();

		AppUtils.logDebug("GBA oP");
		// The open task is cancelled whenever the activity leaves the foreground.
		if(loadTask!=null)
			loadTask.cancel(true);
	}

	@Override
	public boolean onPrepareOptionsMenu(final Menu menu) {
		// getCallingActivity is non-null only when this activity was started for a result. For a
		// caller whose package starts with the given prefix, the first menu item is hidden.
		final ComponentName cn=getCallingActivity();

		if( (cn!=null) && (cn.getPackageName().startsWith("com.dorvinex.booknboard")) ) {
			final MenuItem it=menu.getItem(0);
			it.setVisible(false);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		
		// Any denial closes the screen, since the list cannot be read. A grant runs init only for
		// request code 2, the code onCreate uses.
		if(grantResults.length > 0 && grantResults[0]==PackageManager.PERMISSION_GRANTED){
			permissionGranted = true;
			if(requestCode == 2)
				init();
		} else {
			Toast.makeText(this, R.string.permission_err_read_write_storage, Toast.LENGTH_LONG).show();
			finish();
		}
		
	}
	
	/**
	 * lastVisible is the position refreshTask loads up to. For example, with 50 games loaded and
	 * row 50 visible, a batch is due. After a touch scroll that is enough. Without one, the row
	 * must be past 1, the open task finished and loading not stopped. The listener is removed so
	 * only one batch is queued.
	 */
	@Override
	public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		lastVisible = view.getLastVisiblePosition();

		boolean reachedLimit = isAtLimit(lastVisible);

		if(scrolling && reachedLimit){
			scheduleLoad(false);
			listView.setOnScrollListener(null);
			needsRefresh = true;
		} else if(lastVisible > 1 && reachedLimit && loadTask!=null && !loadTask.loading && !games.stopped){
			scheduleLoad(false);
			listView.setOnScrollListener(null);
			needsRefresh = true;
		}

		// After a touch scroll the saved scroll position is no longer applied over the user's own
		// position.
		if(scrolling)
			scrollRestored = true;
	}

	@Override
	public void onScrollStateChanged(final AbsListView view, final int scrollState) {

		if (scrollState == OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
			scrolling = true;
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		AppUtils.logDebug("GBA oSp");

		// init never ran without permission, so listView and the rest are unset.
		if(!permissionGranted)
			return;
		
		if(tracker!=null){
			if(games!=null && games.totalGames!=0){
				AppUtils.trackEvent(TAG, "GamesList", "count", countBucket(games.totalGames), tracker, this);
			}

			if(searchBox!=null && !TextUtils.isEmpty(searchBox.getText()))
				AppUtils.trackEvent(TAG, "GamesList", "search", searchBox.getText().toString(), tracker, this);
		}

		// The pixel offset of the first row is saved with its position, so the list reopens at the
		// same place and not only at the same row.
		View v = listView.getChildAt(0);
		int top = (v == null) ? 0 : v.getTop();

		saveScrollState(listView.getFirstVisiblePosition(), top);
		if(games !=  null)
			games.savedState = listView.onSaveInstanceState();
		scrollRestored = false;

		saveSearch();

		// The slots cache is written only for a finished board-filter search with no text filter,
		// under the key from shortId.
		if(currentPath!=null && adapter!=null && adapter.listId!=-1 && !adapter.filtering && TextUtils.isEmpty(searchBox.getText())){
			final long key = shortId();
			if(key!=-1)
				saveSearchCache(key+"");
		}
	}

	/**
	 * Both filters go to preferences: restoreSearch reads searchterm, and loadIntent reads
	 * searchfen.
	 */
	private void saveSearch() {

		if(adapter!=null){
			Editor editor = prefs.edit();
			CharSequence cs = adapter.filterText;
			editor.putString("searchterm", cs!=null? cs.toString() : null); // text filter
			editor.putString("searchfen", searchFen); // board filter

			PreferencesCompat.applyChanges(editor);
		}
	}

	public void clearSearch(final View view) {
		searchBox.setText("");
	}

	/**
	 * gameNo is a position in the shown, possibly filtered, list and is mapped to the entry's
	 * index in the file. For example, row 1 of a filtered list may hold game 57. An out-of-range
	 * position sets no result, and the activity finishes either way.
	 */
	public void returnGame(final int gameNo) {
		Intent output = new Intent();

		int index = gameNo;
		if(index == games.totalGames && games.totalGames > 0)
			index = games.totalGames-1;

		List<GameEntry> shown = adapter.currentGames();
		if(index < shown.size()){
			GameEntry entry = shown.get(index);

			output.putExtra("game_no", entry.index);
			output.putExtra("KEY_FILE_PATH", currentPath);
			setResult(RESULT_OK, output);
			
		} else
			Toast.makeText(this, R.string.error_reopen_pgn, Toast.LENGTH_LONG).show();
		finish();
	}

	/**
	 * Also needed before a new file is opened: LoadGamesTask opens a file only when no reader is
	 * left.
	 */
	public void clearCache() {
		games.savedState = null;
		games.reset();
	}

	/**
	 * True once the last visible row reaches the number of games loaded so far.
	 */
	public boolean isAtLimit(final int lastVisible) {

		return lastVisible >= PgnCache.loadedCount;
	}

	public void initSearchBox() {

		searchBox = (EditText) findViewById(R.id.searchBox);
		searchBox.addTextChangedListener(this);
		// A long press clears the filter text. Returning false leaves the event unconsumed, so the
		// text box's own long-press handling still runs.
		searchBox.setOnLongClickListener(new OnLongClickListener(){

			@Override
			public boolean onLongClick(final View arg0) {
				adapter.filterText = "";
				searchBox.setText(adapter.filterText);
				return false;
			}

		});
	}

	/**
	 * An open file takes precedence over the stored path.
	 */
	public String lastFilePath() {

		return TextUtils.isEmpty(currentPath) ? prefs.getString("last_pgn_path", "") : currentPath;
	}


	public int savedScrollIndex() {

		return prefs.getInt("last_scroll_index", 0);
	}

	public int savedScrollTop() {

		return prefs.getInt("last_scroll_top", 0);
	}

	void hideKeyboard() {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}


	void showKeyboard() {

		InputMethodManager imm = (InputMethodManager)getSystemService(
				Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(searchBox, InputMethodManager.SHOW_IMPLICIT);
	}

	/**
	 * Shows the start position on a 64-square copy of BoardTheme.startPosition and removes the
	 * blue frame that updateBoard set. The clearing is announced when accessibility is supported.
	 */
	private void resetBoardFilter() {
		byte[] boardPosition = new byte[64];
		System.arraycopy(BoardTheme.startPosition, 0, boardPosition, 0, 64);
		boardView.setColor(boardColor);
		boardView.setPosition(boardPosition);
		((FrameLayout)boardView.getParent()).setBackgroundResource(0);
		
		if(AccessibilityHelper.isAccessibilitySupported(this))
			AccessibilityHelper.announceResource(this, R.string.acc_board_filter_cleared);
	}
}
