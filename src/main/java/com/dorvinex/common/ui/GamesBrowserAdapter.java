/*
 * Shows the games of the open PGN collection as list rows and narrows them by a text search and,
 * optionally, by a board id found in each game's moves. Rows come from PgnCache.games when no
 * filter is active and from PgnCache.pendingGames otherwise. applyFilter starts GameFilter, which
 * works token by token off the UI thread; its publishResults copies the matches into pendingGames
 * and refreshes the list. Board-id matches are also kept as game indexes in PgnCache slots, keyed
 * by the activity's shortId, so a later search with the same key can skip reading the PGN file.
 * getView builds each row's text and spoken description in two reused builders that it empties
 * before returning.
 */
package com.dorvinex.common.ui;

import android.graphics.Color;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import com.dorvinex.common.R;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.notation.ClockSnapshot;
import com.dorvinex.common.notation.PgnCache;
import com.dorvinex.common.util.AccessibilityHelper;
import com.dorvinex.common.util.FileUtils;
import com.dorvinex.common.util.FormatUtils;
import com.dorvinex.common.view.GameEntry;

import app.game.Game;
import app.markup.PgnException;
import app.markup.PgnReader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GamesBrowserAdapter extends ArrayAdapter implements Filterable {
	private static final String TAG = "b";

	/**
	 * True only while performFiltering runs; GameFilter sets and clears it.
	 */
	public boolean filtering;

	private final GamesBrowserActivity activity;

	private final LayoutInflater inflater;

	private final boolean showElo;

	private final boolean darkTheme;

	private GameFilter gameFilter;

	/**
	 * Drawable for even rows on the light theme, chosen once from the package name prefix.
	 */
	private int defaultSelector;

	/**
	 * Reused by getView for each row's markup and emptied at several points inside it, so it must
	 * only be used from one thread.
	 */
	private final StringBuilder rowText = new StringBuilder();

	boolean htmlEnabled = false;

	boolean isPremium = false;

	public CharSequence filterText = "";

	/**
	 * Spoken description built alongside rowText; getView clears it at its end on every path,
	 * including rows that are still loading.
	 */
	StringBuilder descriptionText = new StringBuilder();

	/**
	 * entry.index of the game drawn in the highlight colour.
	 */
	public int highlightIndex;

	/**
	 * -1 means no board filter; any other value makes hasActiveFilter true even when the search
	 * text is empty.
	 */
	public long listId;

	public GamesBrowserAdapter(final GamesBrowserActivity activity, final int resource,
			final int highlightIndex, final long listId, final boolean darkTheme) {
		super(activity, resource);

		this.activity = activity;
		this.highlightIndex = highlightIndex;
		this.listId = listId;
		inflater = activity.getLayoutInflater();
		htmlEnabled = AppUtils.isSmallPortrait(activity);
		isPremium = AppUtils.isTablet(activity);
		showElo = !AppUtils.isPortrait(activity);
		this.darkTheme = darkTheme;

		defaultSelector = getContext().getPackageName().startsWith("com.example.analysis")
				? R.drawable.list_selector_green :
				R.drawable.list_selector_brown;

		gameFilter = new GameFilter(this);
	}

	/**
	 * Returns the next game, or null when the reader is null or the game can't be parsed or read,
	 * so one bad game only loses its board check and the scan goes on.
	 */
	private Game readGame(final PgnReader pgnreader) {
		Game game = null;
		try {
			if (pgnreader != null) {
				game = pgnreader.nextGame();
			}
		} catch (PgnException e) {
		} catch (IOException e) {
		}
		return game;
	}

	/**
	 * Adds "(round) " to the row and a spoken round sentence, or nothing for a null or empty
	 * round.
	 */
	private void appendRound(final String round) {
		if (!TextUtils.isEmpty(round)) {
			rowText.append('(').append(round).append(')').append(' ');
			descriptionText.append(activity.getString(R.string.acc_round)).append(' ').append(round).append('.');
		}
	}

	/**
	 * Only text is lowercased, so match must already be lowercase; performFiltering lowercases the
	 * search before splitting it. A null field never matches.
	 */
	private static boolean containsIgnoreCase(final String text, final String match) {
		if (text != null) {
			return text.toLowerCase().contains(match);
		} else {
			return false;
		}
	}

	/**
	 * Returns null for a position outside the current list, so getItem can hand null to callers.
	 */
	public GameEntry getGame(final int position) {
		List<GameEntry> games = currentGames();
		if (position >= 0 && position < games.size()) {
			return games.get(position);
		}
		return null;
	}

	List<GameEntry> currentGames() {
		if (hasActiveFilter()) {
			return PgnCache.pendingGames;
		} else {
			return PgnCache.games;
		}
	}

	public boolean hasActiveFilter() {
		return !TextUtils.isEmpty(filterText) || listId != -1L;
	}

	/**
	 * With a filter, the list is refreshed later by publishResults and the progress bar shows
	 * until then; without one, the full cached list is redrawn at once.
	 */
	public void applyFilter() {
		boolean hasFilter = hasActiveFilter();
		AppUtils.logCrash("GBA uL filtered " + hasFilter);

		if (hasFilter) {
			if (activity != null) {
				activity.progressBar.setVisibility(View.VISIBLE);
			}
			gameFilter.filter(filterText);
		} else {
			notifyDataSetChanged();
		}
	}

	/**
	 * Unfiltered, the count is the collection's total, which can exceed the games loaded so far;
	 * getView shows those extra rows as loading.
	 */
	@Override
	public int getCount() {
		if (hasActiveFilter()) {
			return PgnCache.pendingGames.size();
		}

		return GamesBrowserActivity.games.totalGames;
	}

	@Override
	public Filter getFilter() {
		return gameFilter;
	}

	@Override
	public Object getItem(final int position) {
		return getGame(position);
	}

	/**
	 * Ids are positions, so they change whenever the filtered list changes.
	 */
	@Override
	public long getItemId(final int position) {
		return position;
	}

	// only the first games are shown in full unless this is a paid app
	private boolean isUnlocked(final int position) {
		// Positions 0 to 6 always show both players; from 7 on, only the two package names listed
		// unlock the black player and black's Elo.
		return position < 7
				|| getContext().getPackageName().equals("com.example.analysis.paid")
				|| getContext().getPackageName().equals("com.example.booknboard.paid");
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {
		View row = null;
		// A recycled row keeps its GameRowHolder in the view tag; a new row is inflated only when
		// convertView is null.
		if (convertView == null) {
			row = inflater.inflate(R.layout.game_browser_row, parent, false);
			row.setTag(new GameRowHolder(row));
		} else {
			row = convertView;
		}

		final GameRowHolder viewHolder = (GameRowHolder) row.getTag();
		List<GameEntry> games = currentGames();
		// Positions at or beyond PgnCache.loadedCount have no parsed header yet, so both lines
		// read loading and the text colour is left as it was.
		boolean isLoading = position >= PgnCache.loadedCount;

		if (isLoading) {
			viewHolder.infoText.setText(R.string.loading);
			viewHolder.detailText.setText(R.string.loading);
		} else if (activity != null && position < games.size()) {
			final GameEntry entry = games.get(position);

			final String white = FormatUtils.formatName(entry.white);
			final String black = FormatUtils.formatName(entry.black);

			final String whiteElo = entry.whiteElo;
			final String blackElo = entry.blackElo;

			final String eco = entry.eco;

			final String round = entry.round;

			String event = entry.event;
			final String site = entry.site;
			final String date = entry.date;

			final String result = entry.result;

			// entry.index is zero-based, so index 4 with Elo shown starts the row as "5. <b>White
			// (2700) - Black (2650)</b>".
			rowText.append(entry.index + 1).append(". ").append("<b>").append(white);
			descriptionText.append(entry.index + 1).append('.').append(white).append('.')
					.append(' ');

			// Elo is shown only when isPremium or showElo is set, and is skipped when it is empty
			// or "?".
			if (isPremium || showElo) {
				if (!TextUtils.isEmpty(whiteElo) && !"?".equals(whiteElo)) {
					rowText.append(' ').append('(').append(whiteElo).append(')');
					descriptionText.append(activity.getString(R.string.acc_elo)).append(' ').append(whiteElo).append(' ');
				}
			}

			// A locked row shows the paid-only string in place of the black player and omits
			// black's Elo.
			if (isUnlocked(position)) {
				rowText.append(" - ").append(black);
				descriptionText.append(black).append('.').append(' ');

				if (isPremium || showElo) {
					if (!TextUtils.isEmpty(blackElo) && !"?".equals(blackElo)) {
						rowText.append(' ').append('(').append(blackElo).append(')');
						descriptionText.append(activity.getString(R.string.acc_elo)).append(' ').append(blackElo).append('.');
					}
				}
				rowText.append("</b>");
			} else {
				rowText.append(" - ").append(activity.getString(R.string.paid_app_only))
						.append("</b>");
				descriptionText.append(activity.getString(R.string.paid_app_only)).append(' ');
			}
			TextView textView = viewHolder.detailText;
			CharSequence text;

			// With htmlEnabled, the first line holds only the players and the second starts with
			// the bold event. Otherwise the event joins the first line, and the second line ends
			// with the result in brackets, as in "B90, (3) site, date [1-0]".
			if (htmlEnabled) {
				viewHolder.infoText.setText(Html.fromHtml(rowText.toString()));
				// Cleared so the second line starts fresh, while descriptionText keeps growing
				// across both lines.
				rowText.delete(0, rowText.length());

				rowText.append("<b>").append(event).append("</b>").append(' ');
				descriptionText.append(AccessibilityHelper.localizeResult(activity,
						event)).append('.');

				if (!TextUtils.isEmpty(eco) && !"?".equals(eco)) {
					rowText.append(eco).append(", ");
					descriptionText.append(activity.getString(R.string.acc_eco)).append(' ')
							.append(eco).append('.');
				}

				appendRound(round);

				rowText.append(site).append(", ").append(date);
				descriptionText.append(site).append('.').append(date);

				text = Html.fromHtml(rowText.toString());
			} else {
				rowText.append(' ').append(event);
				descriptionText.append(AccessibilityHelper.localizeResult(activity,
						event)).append('.');

				viewHolder.infoText.setText(Html.fromHtml(rowText.toString()));
				rowText.delete(0, rowText.length());

				if (!TextUtils.isEmpty(eco) && !"?".equals(eco)) {
					rowText.append(eco).append(", ");
					descriptionText.append(activity.getString(R.string.acc_eco)).append(' ')
							.append(eco);
				}

				appendRound(round);

				rowText.append(site).append(", ").append(date);
				descriptionText.append(site).append('.').append(date);

				if (!TextUtils.isEmpty(result)) {
					rowText.append(' ').append('[').append(result).append(']');
				}
				// A plain string here, so the second line is not parsed as HTML.
				text = rowText.toString();
			}
			textView.setText(text);
			// The header view gets only the number "N. ", then the builder is emptied for the next
			// row.
			rowText.delete(0, rowText.length());
			rowText.append(entry.index + 1).append(". ");
			viewHolder.headerText.setText(rowText.toString());
			rowText.delete(0, rowText.length());

			// The highlighted game is drawn yellow on dark and blue on light; other rows are reset
			// to white or black, because a recycled view may still carry the highlight colour.
			if (entry.index == highlightIndex && !isLoading) {
				viewHolder.infoText
						.setTextColor(darkTheme ? Color.YELLOW : Color.BLUE);
			} else {
				viewHolder.infoText
						.setTextColor(darkTheme ? Color.WHITE : Color.BLACK);
			}
		}

		// On the light theme, rows alternate between defaultSelector for even positions and the
		// white selector for odd ones; the dark theme keeps the layout's background.
		if (!darkTheme) {
			row.setBackgroundResource(
					position % 2 == 0 ? defaultSelector : R.drawable.list_selector_white);
		}

		row.setContentDescription(descriptionText.toString());

		descriptionText.delete(0, descriptionText.length());

		return row;
	}

	/**
	 * Static, so it reaches the adapter only through its field.
	 */
	private static class GameFilter extends Filter {
		private GamesBrowserAdapter adapter;

		public GameFilter(final GamesBrowserAdapter adapter) {
			this.adapter = adapter;
		}

		/**
		 * Returns the first empty slot if there is one; otherwise the slot with the smallest
		 * remaining value, e.g. remaining values 50, 20, 30 give index 1.
		 */
		private int findOldestEntry(final ClockSnapshot[] slots) {
			int oldestIndex = slots.length - 1;
			long oldestTimestamp = 0;

			for (int i = 0; i < slots.length; i++) {
				ClockSnapshot slot = slots[i];
				if (slot == null) {
					return i;
				}

				if (slot.remaining < oldestTimestamp || oldestTimestamp == 0) {
					oldestTimestamp = slot.remaining;
					oldestIndex = i;
				}
			}

			return oldestIndex;
		}

		/**
		 * Called only with a timestamp other than -1. When PgnCache has no slots, they are read
		 * from a file named after the timestamp in the activity's cache directory, fall back to
		 * getOrCreateSlots, and are stored back in PgnCache. Returns the moves list of the first
		 * slot whose timestamp matches, or null.
		 */
		private List<Integer> loadCachedIndices(final long timestamp) {
			ClockSnapshot[] slots = PgnCache.getSlots();
			if (slots == null) {
				if (timestamp != -1) {
					String filename = String.valueOf(timestamp);
					String path = adapter.activity.pgnListCacheDir() + File.separator + filename;
					slots = (ClockSnapshot[]) FileUtils.readObjectFromFile(path);
					if (slots == null) {
						slots = PgnCache.getOrCreateSlots();
					}
					PgnCache.setSlots(slots);
				}
			} else {
				slots = PgnCache.getOrCreateSlots();
			}

			for (int i = 0; i < slots.length; i++) {
				ClockSnapshot slot = slots[i];
				if (slot != null) {
					if (slot.timestamp == timestamp) {
						return slot.moves;
					}
				}
			}
			return null;
		}

		/**
		 * Each call narrows candidates by tokens[index] and recurses on a copy of the matches for
		 * the next token, stopping once nothing is left; "kasparov linares" keeps games whose
		 * players, eco, event or site contain "kasparov", then those of them that contain
		 * "linares".
		 */
		private List<GameEntry> filterByTokens(
				final List<GameEntry> candidates, final String[] tokens, final int index) {

			final List<GameEntry> results = new ArrayList<GameEntry>();
			final String filter = tokens[index];
			long timestamp = adapter.activity.shortId();

			// The board-id scan runs only for the first token, when listId is set and isn't the
			// one excluded value, so later tokens only narrow its matches by text.
			if (adapter.listId != -1L && index == 0
					&& adapter.listId != 6186144174769381545L) {

				PgnReader pgnreader = null;

				try {
					pgnreader = GamesBrowserActivity.games.openReader(GamesBrowserActivity.games.fileName);
				} catch (FileNotFoundException e) {
				}

				List<Integer> indexes = null;
				if (timestamp != -1) {
					indexes = loadCachedIndices(timestamp);
				}

				// reuse the game indexes cached for this search key
				if (indexes != null) {
					// The cached indexes point into the full list, which is what candidates holds
					// for the first token.
					for (int i = 0; i < indexes.size(); i++) {
						GameEntry entry = candidates.get(indexes.get(i));

						if (matchesGame(filter, entry)) {
							results.add(entry);
						}
					}
					// The other words still narrow the cached games, as below.
					return index + 1 < tokens.length && results.size() > 0
							? filterByTokens(new ArrayList<>(results), tokens, index + 1) : results;
				}

				indexes = new ArrayList<Integer>();

				// readGame runs for every candidate, matching or not, so the reader stays on the
				// game that lines up with candidates.get(i); this relies on the file and the list
				// being in the same order.
				for (int i = 0; i < candidates.size(); i++) {
					Game game = adapter.readGame(pgnreader);
					GameEntry entry = candidates.get(i);

					if (matchesGame(filter, entry)) {
						// A game that couldn't be read is kept on its text match alone. For a game
						// that was read, positions are checked from the start until one's board id
						// equals listId, the moves run out, or the activity is finishing.
						if (adapter.listId != -1 && game != null
								&& adapter.listId != 6186144174769381545L) {
							game.goToStart();
							do {
								if (game.getBoard().getId() == adapter.listId) {
									results.add(entry);
									// Each hit is posted to the UI thread at once, as a copy, so
									// the list fills while the scan goes on.
									postResults(new ArrayList<>(results), filter);
									// The index in candidates is what the cache stores for the
									// next search with this key.
									indexes.add(i);
									break;
								}
							} while (game.goForward() && !adapter.activity.isFinishing());
						} else {
							results.add(entry);
						}
					}
				}

				// cacheResults saves only when something matched and the search text is empty, so
				// cached entries hold board-id results alone.
				cacheResults(timestamp, indexes);

				if (pgnreader != null) {
					pgnreader.close();
				}
			} else {
				for (GameEntry entry : candidates) {
					if (matchesGame(filter, entry)) {
						results.add(entry);
					}
				}
			}

			if (index + 1 < tokens.length && results.size() > 0) {
				return filterByTokens(new ArrayList<>(results), tokens, index + 1);
			}

			return results;
		}

		public FilterResults buildResults(final List<GameEntry> results) {
			FilterResults filterResults = new FilterResults();
			filterResults.values = results;
			filterResults.count = results.size();
			return filterResults;
		}

		public void cacheResults(final long timestamp, final List<Integer> indexes) {
			// Requires matches, a set listId, a real timestamp and empty search text. With no
			// slots in PgnCache, the entry goes into slot 0 of getOrCreateSlots; otherwise it
			// overwrites the slot picked by findOldestEntry.
			if (indexes.size() > 0 && adapter.listId != -1
					&& timestamp != -1 && TextUtils.isEmpty(adapter.filterText)) {
				ClockSnapshot cached = new ClockSnapshot(timestamp, indexes,
						System.currentTimeMillis());
				ClockSnapshot[] slots = PgnCache.getSlots();
				int ipos = 0;
				if (slots == null) {
					slots = PgnCache.getOrCreateSlots();
				} else {
					ipos = findOldestEntry(slots);
				}
				slots[ipos] = cached;
			}
		}

		/**
		 * Lets the background scan show partial results, because buildResults and publishResults
		 * then run on the UI thread with the list passed in.
		 */
		public void postResults(final List<GameEntry> results, final String newText) {
			adapter.activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					FilterResults filterResults = buildResults(results);
					publishResults(newText, filterResults);
				}
			});
		}

		/**
		 * Date, round and result are not searched.
		 */
		private static boolean matchesGame(final String filter, final GameEntry entry) {
			return containsIgnoreCase(entry.black, filter)
					|| containsIgnoreCase(entry.white, filter)
					|| containsIgnoreCase(entry.eco, filter)
					|| containsIgnoreCase(entry.event, filter)
					|| containsIgnoreCase(entry.site, filter);
		}

		/**
		 * Filter runs this on a worker thread. It returns null when no games are loaded yet, and
		 * publishResults ignores a null result.
		 */
		@Override
		protected FilterResults performFiltering(final CharSequence sequence) {
			adapter.filtering = true;
			adapter.filterText = sequence;
			List<GameEntry> loaded = PgnCache.games;

			if (loaded == null || loaded.size() == 0) {
				adapter.filtering = false;
				return null;
			}

			// The text is split on single spaces, so two spaces in a row give an empty token, and
			// that token matches any game with a non-null searched field.
			final String searchString = sequence.toString().toLowerCase().trim();
			String[] tokens = searchString.split(" ");
			final List<GameEntry> results = filterByTokens(loaded, tokens, 0);
			FilterResults filterResults = buildResults(results);

			adapter.filtering = false;

			return filterResults;
		}

		@Override
		protected void publishResults(
				final CharSequence constraint, final FilterResults filterResults) {
			// Null results and a null pendingGames are skipped; otherwise pendingGames is replaced
			// in place, so currentGames and getCount see the new matches.
			if (adapter != null && adapter.activity != null && filterResults != null
					&& filterResults.values != null && PgnCache.pendingGames != null) {
				adapter.activity.progressBar.setVisibility(View.GONE);
				@SuppressWarnings("unchecked")
				List<GameEntry> values = (List<GameEntry>) filterResults.values;
				PgnCache.pendingGames.clear();
				PgnCache.pendingGames.addAll(values);

				if (!adapter.activity.isFinishing()) {
					adapter.notifyDataSetChanged();

					// The no-match toast depends on whether a filter is active; the title shows
					// the match count only while filtering and -1 otherwise.
					if (filterResults.count == 0) {
						if (adapter.hasActiveFilter()) {
							Toast.makeText(adapter.getContext(),
									R.string.no_games_found_matching_filter,
									Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(adapter.getContext(),
									R.string.no_games_found, Toast.LENGTH_LONG).show();
						}
					}

					if (adapter.hasActiveFilter()) {
						adapter.activity.showTitle(GamesBrowserActivity.games.fileName,
								filterResults.count);
					} else {
						adapter.activity.showTitle(GamesBrowserActivity.games.fileName, -1);
					}
				}
			}
		}
	}

	/**
	 * Holds the row's three text views in its tag so recycled rows skip findViewById.
	 */
	class GameRowHolder {
		TextView infoText = null;
		TextView detailText = null;
		TextView headerText = null;

		public GameRowHolder(final View row) {
			infoText = (TextView) row.findViewById(R.id.tvGameInfo);
			detailText = (TextView) row.findViewById(R.id.tvGameInfo2);
			headerText = (TextView) row.findViewById(R.id.tvDummyGameHeader);
		}
	}
}
