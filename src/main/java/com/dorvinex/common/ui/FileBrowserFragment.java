/*
 * Shows a directory's entries, filtered by comma-separated regex patterns and sorted with
 * FileComparator, in a ListView whose FileAdapter reads this fragment's _entries array directly;
 * the first view may be topped by pinned paths and a header row. onCreate reads the arguments,
 * onActivityCreated restores the saved directory and loads pinned paths, and onResume builds the
 * adapter and list listeners, in that order. A chosen file or directory path goes to the host
 * activity through FileSelectionListener. Deleting a long-pressed .pgn file renames it with a
 * ".pgd" suffix so the undo bar can rename it back.
 */
package com.dorvinex.common.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.common.R;
import com.dorvinex.common.notation.UndoBar;
import com.dorvinex.common.util.FileComparator;
import com.dorvinex.common.util.FileUtils;
import com.dorvinex.common.util.PreferencesCompat;
import com.dorvinex.common.util.RecentFiles;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FileBrowserFragment extends android.support.v4.app.Fragment implements
	UndoBar.UndoListener
{
	public static final String TAG = "g";
	
	/**
	 * Rows the list shows: the directory's entries, preceded while _showHeader is true by one File
	 * per pinned path and a null header marker. FileAdapter indexes this array directly, so it
	 * must be replaced before notifyDataSetChanged is called.
	 */
	private File[] _entries;
	ListView _listView;
	/**
	 * Non-null while the contextual action mode runs; any further long-press is ignored until
	 * onDestroyActionMode clears it.
	 */
	protected Object _actionMode;
	public FileAdapter _adapter;
	/**
	 * The .pgn file last long-pressed; its absolute path plus ".pgd" names the renamed copy that
	 * delete, undo and cleanup all work on.
	 */
	File _selectedFile;
	View _selectedView;
	
	private FileSelectionListener _listener;
	/**
	 * True only until the first navigateTo; after that pinned rows and the header are no longer
	 * added and getViewTypeCount drops to 1.
	 */
	private boolean _showHeader = true;
	
	/**
	 * Captured from the first non-pinned row, so reused views can be set back from blue or gray.
	 */
	protected ColorStateList _defaultTextColors = null;
	
	/**
	 * Starts empty so length checks never meet null; loadPinnedPaths replaces it with the existing
	 * entries of the "prf" argument.
	 */
	private String[] _pinnedPaths = new String[0];
	
	/** The path to use as the root initial path. */
	private String _rootPath;
	
	File _currentDir;
	/**
	 * Comma-separated regex patterns matched against lower-cased absolute paths, empty accepting
	 * everything; the value "atdir" also shows the select-directory button.
	 */
	String _fileTypeFilter;
	
	final Handler _handler = new Handler();
	private UndoBar _undoBar;
	/**
	 * Name of a file just made through the new-file dialog; getView shows that row in blue until
	 * the delayed callback clears it 700 ms later.
	 */
	private String _newFileName;
	
	/**
	 * "storagepath" becomes the starting directory, "fty" the filter, "prf" the comma-separated
	 * pinned list, and "plp" a root path that overrides the start when it exists.
	 */
	public static FileBrowserFragment newInstance(String storagePath,
		String fileTypeFilter, String pinnedPaths, String pinnedLockPath)
	{
		FileBrowserFragment fragment = new FileBrowserFragment();
		
		// supply arguments
		Bundle args = new Bundle();
		args.putString("storagepath", storagePath);
		args.putString("fty", fileTypeFilter);
		args.putString("prf", pinnedPaths);
		args.putString("plp", pinnedLockPath);
		fragment.setArguments(args);
		
		return fragment;
	}
	
	/**
	 * Keeps non-empty paths that exist on disk, in their order; e.g. {"/a", "", "/missing"} gives
	 * {"/a"} when /a exists.
	 */
	private String[] filterExistingPaths(String[] paths)
	{
		List<String> ls = new ArrayList<String>();
		for (int x = 0; x < paths.length; x++)
		{
			String path = paths[x];
			if (!TextUtils.isEmpty(path))
			{
				File file = new File(path);
				if (file.exists())
					ls.add(path);
			}
		}
		
		return ls.toArray(new String[ls.size()]);
	}
	
	/**
	 * A non-empty root path wins: if it exists it becomes the current directory and the one-time
	 * tip shows; if not, the starting directory stays. Only without a root path is the first
	 * subdirectory accepted by RecentFiles.chessDirectoryFilter, in listFiles order, used, and the
	 * directory stays put when none is found.
	 */
	private void resolveInitialDirectory()
	{
		String path = _rootPath;
		if (!TextUtils.isEmpty(path))
		{
			if (new File(path).exists())
			{
				_currentDir = new File(path);
				showFileTip();
			}
			return;
		}
		
		// if no path is set for root then start in the first directory
		// accepted by the filter
		File[] dirs = _currentDir
			.listFiles(RecentFiles.chessDirectoryFilter());
		if ((dirs != null) && (dirs.length > 0))
		{
			_currentDir = dirs[0];
		}
	}
	
	/**
	 * Re-lists the current directory with the same filter and order onResume uses, adding pinned
	 * rows back only while the header is still shown.
	 */
	private void refreshList()
	{
		_entries = _currentDir.listFiles(createFileFilter(_fileTypeFilter));
		
		Arrays.sort(_entries, new FileComparator());
		
		if (_showHeader)
			prependPinnedPaths();
		
		_adapter.notifyDataSetChanged();
	}
	
	/**
	 * The preference flag is set false right after the toast, so the tip shows once across
	 * launches.
	 */
	private void showFileTip()
	{
		SharedPreferences pref = PreferenceManager
			.getDefaultSharedPreferences(getContext());
		boolean isFileTipEnabled = pref.getBoolean("file_browser_tip",
			true);
		if (isFileTipEnabled)
		{
			Toast.makeText(getContext(), R.string.file_tip_more_options,
				Toast.LENGTH_LONG).show();
			
			// update preferences, file browser tip seen
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("file_browser_tip", false);
			PreferencesCompat.applyChanges(editor);
		}
	}
	
	private void updateTitle()
	{
		if (getActivity() != null)
			getActivity().setTitle(_currentDir.getPath());
	}
	
	/**
	 * Pinned files first, then one null header marker only if any pinned paths exist, then the
	 * entries; e.g. 2 pinned and 5 entries give 8 rows with null at index 2, the position
	 * getItemViewType reports as type 1.
	 */
	private void prependPinnedPaths()
	{
		int headerLength = 0;
		if (hasPinnedPaths())
			headerLength = _pinnedPaths.length + 1;
		else
			headerLength = _pinnedPaths.length;
		
		File[] combined = new File[headerLength + _entries.length];
		
		int x = 0;
		int cursor = 0;
		for (; x < _pinnedPaths.length; x++, cursor++)
		{
			String path = _pinnedPaths[x];
			combined[cursor] = new File(path);
		}
		
		// null entry marks the header row
		if (hasPinnedPaths())
		{
			combined[cursor++] = null;
		}
		
		for (x = 0; x < _entries.length; x++, cursor++)
		{
			combined[cursor] = _entries[x];
		}
		
		_entries = combined;
	}
	
	/**
	 * Renames instead of deleting so onUndo can restore the file; on Jelly Bean and later the list
	 * refresh waits for the 600 ms fade of the pressed row, earlier versions refresh at once.
	 */
	private void deleteFile(String filePath)
	{
		File tmpSaved = new File(filePath + ".pgd");
		_selectedFile.renameTo(tmpSaved);
		
		// animate the selected view out
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			if (_selectedView != null)
				_selectedView.animate().setDuration(600).alpha(0)
					.withEndAction(new Runnable()
					{
						public void run()
						{
							refreshList();
							// The list reuses this view for other rows, so its alpha must be set
							// back after the fade.
							_selectedView.setAlpha(1);
						}
					});
		}
		else
			refreshList();
		
		_undoBar.show(false, getString(R.string.file_deleted), null);
	}
	
	/**
	 * With an empty "prf" argument _pinnedPaths stays the empty array and no header is built.
	 */
	private void loadPinnedPaths()
	{
		String pinnedStr = getArguments().getString("prf");
		if (!TextUtils.isEmpty(pinnedStr))
		{
			_pinnedPaths = pinnedStr.split(",");
			_pinnedPaths = filterExistingPaths(_pinnedPaths);
		}
	}
	
	// inflates the browser layout
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState)
	{
		View view = inflater.inflate(
			R.layout.fragment_file_browser, container, false);
		_listView = (ListView)view.findViewById(android.R.id.list);
		
		_undoBar = new UndoBar(view.findViewById(R.id.undobar), this);
		
		// Only for the "atdir" filter value does this button appear, and it reports the directory
		// currently shown.
		if ("atdir".equals(_fileTypeFilter))
		{
			Button btnSelectDir = (Button)view
				.findViewById(R.id.btnSelectDir);
			btnSelectDir.setVisibility(View.VISIBLE);
			btnSelectDir.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					if (_listener != null)
						_listener.onPathChosen(_currentDir.getPath());
				}
			});
		}
		return view;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Check which request we're responding to
		if (requestCode == 1)
		{
			// Get the file path and create the file
			final String fileName = data.getStringExtra("iefnm");
			
			// hide the keyboard
			getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
			// Request code 1 is the one onOptionsItemSelected gives the new-file dialog, whose
			// "iefnm" extra holds the full path of the file to create.
			File file = new File(fileName);
			_newFileName = file.getName();
			boolean bOkToContinue = false;
			try
			{
				// createNewFile returns false when the file already exists, so an existing name
				// ends in the same error toast as an IOException.
				bOkToContinue = file.createNewFile();
			}
			catch (IOException ex)
			{
				ex.printStackTrace();
			}
			if (bOkToContinue)
			{
				refreshList();
				
				// The refreshed list, with the new row in blue, stays on screen for 700 ms before
				// the path is reported and the highlight dropped.
				_handler.postDelayed(new Runnable()
				{
					public void run()
					{
						if (_listener != null)
							_listener.onPathChosen(fileName);
						_newFileName = null;
					}
				}, 700);
			}
			else
			{
				Toast.makeText(this.getContext(), R.string.error, Toast.LENGTH_LONG).show();
			}
		}
	}
	
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host activity must implement FileSelectionListener, or this cast throws
        // ClassCastException on attach.
        _listener = (FileSelectionListener)context;
    }
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)            
        	getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);        
        
        // The starting directory; onActivityCreated may replace it with the saved one or the root
        // path.
        String initialPath = getArguments().getString("storagepath");
        _currentDir = new File(initialPath);
        
        _fileTypeFilter = getArguments().getString("fty");
        _rootPath = getArguments().getString("plp");
    }
	
	/**
	 * Renames the ".pgd" copy back to the selected file's original name before the list is
	 * refreshed.
	 */
	@Override
	public void onUndo(Parcelable token)
	{
		File newFile = new File(_selectedFile.getAbsolutePath() + ".pgd");
		newFile.renameTo(_selectedFile);
		
		// refresh the list on the UI thread
		getActivity().runOnUiThread(new Runnable()
		{
			public void run()
			{
				refreshList();
			}
		});
	}
	
	// The pending ".pgd" file stays until the next selection or onDestroy: the bar also hides
	// just before onUndo runs.
	@Override
	public void onHidden()
	{
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Clearing first leaves only this fragment's items in the menu.
		menu.clear();
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.menu_file_browser, menu);
	}
	
	/**
	 * Null or unreadable targets are ignored, e.g. going up from the filesystem root where
	 * getParentFile returns null. Any readable target turns the header off for good. A directory
	 * is listed and sorted at once, but the adapter switches to it 200 ms later through
	 * onNavigated, and only when listing did not return null; a file goes straight to the
	 * listener.
	 */
	protected void navigateTo(final File newDir)
	{
		if ((newDir != null) && (newDir.canRead()))
		{
			_showHeader = false;
			
			if (newDir.isDirectory())
			{
				_entries = newDir.listFiles(createFileFilter(_fileTypeFilter));
				
				if (_entries != null)
				{
					Arrays.sort(_entries, new FileComparator());
					
					// show the new directory after a short delay
					_handler.postDelayed(new Runnable()
					{
						public void run()
						{
							onNavigated(newDir);
						}
					}, 200);
				}
			}
			else
			{
				if (_listener != null)
					_listener.onPathChosen(newDir.getPath());
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// The new-file dialog gets this fragment as target with request code 1, so its result
		// arrives in onActivityResult.
		if (item.getItemId() == R.id.menu_up)
		{
			if (_adapter != null)
				_adapter.goUp();
		}
		else if (item.getItemId() == R.id.menu_new_file)
		{
			NewFileDialogFragment dlg = NewFileDialogFragment
				.newInstance(_currentDir.getAbsolutePath());
			dlg.setTargetFragment(this, 1);
			dlg.show(getFragmentManager(), "efndlg");
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * An entry passes when it is not hidden, does not end in ".pgd", and is a directory or has a
	 * lower-cased absolute path that fully matches one of the patterns, since String.matches needs
	 * a whole-string match. E.g. with the pattern .*\.pgn, "/sd/Game.PGN" passes after
	 * lower-casing.
	 */
	public FileFilter createFileFilter(final String filter)
	{
		return new FileFilter()
		{
			public boolean accept(File f)
			{
				boolean isDirOrPgn = false;
				
				if (TextUtils.isEmpty(filter))
					isDirOrPgn = true;
				else
				{
					String[] filePatterns = filter.split(",");
					for (String pattern : filePatterns)
					{
						if (f.getAbsolutePath().toLowerCase().matches(pattern))
						{
							isDirOrPgn = true;
							break;
						}
					}
				}
				
				// hidden files and deleted (.pgd) files are never listed
				boolean ok = !f.isHidden();
				if (ok && (isDirOrPgn || f.isDirectory()))
				{
					ok = !f.getAbsolutePath().endsWith(".pgd");
				}
				else
				{
					ok = false;
				}
				
				return ok;
			}
		};
	}
	
	/**
	 * _entries was already filled by navigateTo; the adapter only swaps the current directory and
	 * redraws, then the list scrolls back to its top.
	 */
	public void onNavigated(File dir)
	{
		_adapter.setDirectory(dir);
		updateTitle();
		
		// reset list scroll position
		_listView.setSelectionFromTop(0, 0);
	}
	
	public boolean hasPinnedPaths()
	{
		return _pinnedPaths.length > 0;
	}
	
	// restores the current directory and loads the pinned paths
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		
		// After recreation the saved directory replaces the "storagepath" argument, though an
		// existing root path still overrides it in resolveInitialDirectory.
		if (savedInstanceState != null)
		{
			_currentDir = new File(savedInstanceState.getString("current_dir"));
		}
		
		loadPinnedPaths();
		resolveInitialDirectory();
		
		setHasOptionsMenu(true); // add menu items
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onActivityCreated when the fragment is recreated.
		outState.putString("current_dir", _currentDir.getPath());
	}
	
	// lists the current directory and sets up the list view
	@Override
	public void onResume()
	{
		super.onResume();
		
		// When the directory cannot be listed, the pinned paths alone become the entries so the
		// list can still open.
		_entries = _currentDir.listFiles(createFileFilter(_fileTypeFilter));
		if ((_pinnedPaths != null) && (_entries == null))
		{
			_entries = new File[_pinnedPaths.length];
			for (int x = 0; x < _pinnedPaths.length; x++)
				_entries[x] = new File(_pinnedPaths[x]);
		}
		
		if (_entries != null)
		{
			// A new adapter each resume; it holds no items itself, only a link back to this
			// fragment.
			_adapter = new FileAdapter(this, R.id.tvItem);
			
			Arrays.sort(_entries, new FileComparator());
			
			if (_showHeader)
				prependPinnedPaths();
			
			_listView.setAdapter(_adapter);
			updateTitle();
			
			_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> listView,
					View view, final int position, long id)
				{
					// getItemAtPosition goes through FileAdapter.getItem, so the header row gives
					// null, which navigateTo ignores.
					final File newDir = (File)listView.getItemAtPosition(position);
					navigateTo(newDir);
				}
			});
			
			_listView
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener()
				{
					public boolean onItemLongClick(
						AdapterView<?> parent, View view,
						int position, long id)
					{
						if (_actionMode != null)
						{
							return false;
						}
						_selectedView = view;
						
						// Indexes _entries directly; the null header row and any entry that is not
						// a .pgn file return false and start no action mode.
						File selectionFile = _entries[position];
						if ((selectionFile != null)
							&& (selectionFile.isFile())
							&& (selectionFile.getName().toLowerCase()
								.endsWith(".pgn")))
						{
							// start the contextual action mode
							android.support.v7.app.AppCompatActivity activity = (android.support.v7.app.AppCompatActivity)getActivity();
							_actionMode = activity
								.startSupportActionMode(_actionModeCallback);
							
							// Before the selection changes, the previous file's ".pgd" copy is
							// deleted, making that earlier deletion final.
							if (_selectedFile != null)
							{
								File tmpNewFile = new File(
									_selectedFile
										.getAbsolutePath()
										+ ".pgd");
								tmpNewFile.delete();
							}
							
							_selectedFile = selectionFile;
							TextView textView = (TextView)view
								.findViewById(R.id.tvItem);
							// The blue marks the selection until onDestroyActionMode redraws the
							// rows and getView resets the colors.
							textView.setTextColor(Color.BLUE);
							return true;
						}
						return false;
					}
				});
		}
	}
	
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// cleanup renamed pgd file, if any
		if (_selectedFile != null)
		{
			File tmpNewFile = new File(_selectedFile.getAbsolutePath()
				+ ".pgd");
			tmpNewFile.delete();
		}
	}
	
	/**
	 * Count, items and rows all come from the browser's _entries and _pinnedPaths, so changes
	 * there show only after notifyDataSetChanged.
	 */
	public static class FileAdapter extends ArrayAdapter
	{
		private final LayoutInflater _inflater;
		private final FileBrowserFragment _browser;
		
		public FileAdapter(FileBrowserFragment browser, int viewId)
		{
			super(browser.getContext(), viewId);
			_inflater = LayoutInflater.from(browser.getContext());
			_browser = browser;
		}
		
		/**
		 * An index outside _entries gives null, like the header row.
		 */
		public File getFileAt(int index)
		{
			File existingFile = null;
			if ((index >= 0) && (index < _browser._entries.length))
			{
				existingFile = _browser._entries[index];
			}
			return existingFile;
		}
		
		public void goUp()
		{
			_browser.navigateTo(_browser._currentDir.getParentFile());
		}
		
		public void setDirectory(File file)
		{
			_browser._currentDir = file;
			notifyDataSetChanged();
		}
		
		@Override
		public int getCount()
		{
			return _browser._entries.length;
		}
		
		@Override
		public Object getItem(int index)
		{
			return getFileAt(index);
		}
		
		@Override
		public long getItemId(int index)
		{
			return index;
		}
		
		/**
		 * Type 1 is the header, at the index equal to the pinned count, matching the null that
		 * prependPinnedPaths inserts; e.g. 3 pinned paths put it at position 3.
		 */
		@Override
		public int getItemViewType(int position)
		{
			String[] pinnedPaths = _browser._pinnedPaths;
			if (_browser._showHeader
				&& (pinnedPaths.length > 0)
				&& (position == pinnedPaths.length))
				return 1;
			return 0;
		}
		
		/**
		 * Rows are inflated per type, so a header view is never reused for a file row. Pinned
		 * files get the recent icon and gray text, other .pgn files the default icon, directories
		 * the folder icon; a file named like _newFileName turns blue, other non-pinned rows get
		 * the default colors back.
		 */
		@Override
		public View getView(int position, View view, ViewGroup parent)
		{
			int viewType = getItemViewType(position);
			
			// no view to re-use, create a new one
			ViewHolder holder;
			if (view == null)
			{
				if (viewType == 1)
				{
					view = _inflater.inflate(
						R.layout.file_browser_row_header, parent,
						false);
					holder = new ViewHolder(view);
				}
				else
				{
					view = _inflater.inflate(
						R.layout.file_browser_row, parent, false);
					holder = new ViewHolder(view);
				}
				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder)view.getTag();
			}
			
			String[] pinnedPaths = _browser._pinnedPaths;
			// The header row keeps its layout as inflated; only file rows are filled in.
			if (!_browser._showHeader
				|| (pinnedPaths.length <= 0)
				|| (position != pinnedPaths.length))
			{
				
				// get the file at the given index
				if (position < _browser._entries.length)
				{
					// A row counts as pinned only while the header is shown and it lies before the
					// header index.
					boolean isPinned = _browser._showHeader
						&& (position < pinnedPaths.length);
					
					TextView tvItem = (TextView)view
						.findViewById(R.id.tvItem);
					
					// store the default text color, to use to reset
					// when the views get reused
					if ((_browser._defaultTextColors == null) && (!isPinned))
					{
						_browser._defaultTextColors = tvItem.getTextColors();
					}
					
					// get the file at the given position
					File file = _browser._entries[position];
					tvItem.setText(file.getName());
					
					// update the view
					ImageView imgPGN = (ImageView)view
						.findViewById(R.id.icPGNIcon);
					boolean isPGN = true;
					if (file.isFile())
					{
						if (isPinned)
							imgPGN.setBackgroundResource(R.drawable.ic_pgn_recent);
						else if (FileUtils.isPgnFile(file.getName()))
							imgPGN.setBackgroundResource(R.drawable.ic_pgn_default);
						else
							imgPGN.setBackgroundResource(R.drawable.ic_file);
					}
					else if (file.isDirectory())
					{
						isPGN = false;
						imgPGN.setBackgroundDrawable(getContext()
							.getResources().getDrawable(R.drawable.ic_folder));
					}
					else
					{
						return view; // bail out
					}
					
					if (isPGN)
					{
						// determine the text color to use
						// if it's a pinned path, then use gray
						int textColor = 0;
						// E.g. just after creating game2.pgn its row is blue, other non-pinned
						// files get the default colors and return early, and pinned files turn
						// gray.
						if (!isPinned)
						{
							if (!TextUtils.isEmpty(_browser._newFileName)
								&& _browser._newFileName.equals(file
									.getName()))
							{
								textColor = Color.BLUE;
							}
							else
							{
								// the view is being re-used, reset the text view
								// color
								tvItem.setTextColor(_browser._defaultTextColors);
								return view;
							}
						}
						else
							textColor = Color.GRAY;
						
						tvItem.setTextColor(textColor);
					}
					else
					{
						// Before any default colors are captured, directories fall back to black
						// text.
						if (_browser._defaultTextColors != null)
						{
							tvItem.setTextColor(_browser._defaultTextColors);
						}
						else
						{
							tvItem.setTextColor(Color.BLACK);
						}
					}
				}
			}
			return view;
		}
		
		@Override
		public int getViewTypeCount()
		{
			// Agrees with getItemViewType, which returns 1 only while _showHeader is true.
			if (_browser._showHeader)
				return 2;
			else
				return 1;
		}
		
		class ViewHolder
		{
			TextView label = null;
			
			public ViewHolder(View row)
			{
				label = (TextView)row.findViewById(R.id.tvItem);
			}
		}
	}
	
	/**
	 * Implemented by the host activity (see onAttach); receives a tapped file, a newly made file
	 * or, for "atdir", the current directory.
	 */
	interface FileSelectionListener
	{
		public void onPathChosen(String path);
	}
	
	/**
	 * Delete and share both act on _selectedFile, and each click finishes the mode.
	 */
	private final android.support.v7.view.ActionMode.Callback _actionModeCallback = new android.support.v7.view.ActionMode.Callback()
	{
		
		@Override
		public boolean onCreateActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			// Inflate a menu resource providing context menu items
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.contextual_file_options, menu);
			return true;
		}
		
		@Override
		public boolean onPrepareActionMode(android.support.v7.view.ActionMode mode, Menu menu)
		{
			return false; // Return false if nothing is done
		}
		
		// Called when the user selects a contextual menu item
		@SuppressLint("NewApi")
		@Override
		public boolean onActionItemClicked(android.support.v7.view.ActionMode mode, MenuItem item)
		{
			// _selectedFile is set in the long-click handler right after the mode starts, before
			// any item can be clicked.
			String filePath = _selectedFile.getAbsolutePath();
			if (item.getItemId() == R.id.menu_context_delete)
			{
				// delete the file
				deleteFile(filePath);
			}
			else if (item.getItemId() == R.id.menu_context_share)
			{
				FileUtils.shareFile(getContext(), _selectedFile);
			}
			
			// Finishing runs onDestroyActionMode, which clears _actionMode and redraws rows to
			// drop the blue highlight.
			mode.finish();
			return false;
		}
		
		@Override
		public void onDestroyActionMode(android.support.v7.view.ActionMode mode)
		{
			_actionMode = null;
			_adapter.notifyDataSetChanged();
		}
	};
}
