/*
 * Indexes the games of a PGN file for a browsing screen. open detects the file's charset, opens
 * the shared static pgnReader, counts the games (grep first, a local count on failure) and
 * publishes totalGames. loadGames then parses games one by one, turns each into a GameEntry that
 * records its start line, and appends it to the static games list, either directly or through the
 * browser's handler. adjustGames shifts stored offsets after edits, and getGameOffset answers
 * start lines from the list or through PgnSeeker. reset clears the list and closes the reader
 * before another open.
 */
package com.dorvinex.common.notation;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;

import app.game.Game;
import app.markup.PgnException;
import app.markup.PgnReader;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.file.FileReaderUtil;
import com.dorvinex.common.ui.GamesBrowserActivity;
import com.dorvinex.common.view.GameEntry;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PgnCache {

    public static final Charset UTF8 = Charset.forName("utf-8");
    public static final Charset ISO_8859_1 = Charset.forName("ISO-8859-1");
    /**
     * Shared list of summaries in file order: readGames appends, reset clears and adjustGames
     * edits positions. volatile covers only the reference, not the list contents.
     */
    public static volatile List<GameEntry> games = new ArrayList<GameEntry>();
    public static List<GameEntry> pendingGames = new ArrayList<GameEntry>();
    /**
     * Number of summaries readGames has produced so far, and also the position where the next one
     * is inserted; open and reset set it back to 0.
     */
    public static int loadedCount;
    private final int maxGames;
    /**
     * Static reader that open creates and readGames consumes; closeReader closes it and sets it to
     * null.
     */
    public static PgnReader pgnReader;
    private final PgnSeeker locator;
    /**
     * Game count published by open; loadGames reads games only while it is above 0.
     */
    public int totalGames;
    public String fileName;
    public Parcelable savedState;
    /**
     * Checked before each game in readGames, so setting it true ends the loop after the current
     * game; reset clears it.
     */
    public boolean stopped;
    private int lastIndex;
    /**
     * Created with three elements by getOrCreateSlots or replaced through setSlots; getSlots
     * returns null before either has run.
     */
    private static ClockSnapshot[] slots;

    public PgnCache() {
        maxGames = 1024000;
        totalGames = 0;
        lastIndex = -1;
        locator = new PgnSeeker();
    }

    /**
     * offset pointers due to deleted or added games
     * linear coordinates: byte offset and line number
     */
    public static void adjustGames(int gameIdx, int lineOffset, long byteOffset, boolean removeNum) {
        // Nothing to do when the list is missing or empty.
        if (games==null || games.size()<=0)
            return;

        if (games.size()==1) {
            GameEntry gameEntry = games.get(0);
            if (gameEntry != null) {
                if (removeNum)
                    gameEntry.index = 0;
                gameEntry.byteOffset = 0;
                gameEntry.lineNumber = 1;
                return;
            }
        }

        for (int i=0;i<games.size();i++) {
            if (i<gameIdx)
                continue;
            GameEntry gameEntry = games.get(i);
            if (gameEntry != null) {
                if (removeNum)
                    gameEntry.index--;
                gameEntry.byteOffset+=byteOffset;
                gameEntry.lineNumber+=lineOffset;
            }
        }
    }

    /**
     * With a browser handler present, the entry and its position go out as message 3 (obj and
     * arg1) and the list is not touched here; without a handler the entry is inserted at idx
     * directly. readGames counts the entry in either case.
     */
    private void insertSummary(int idx, GameEntry entry) {
        Handler _handler = GamesBrowserActivity.handler;
        if (_handler != null) {
            Message msg = Message.obtain(_handler);
            msg.obj=entry;
            msg.arg1=idx;
            msg.what=3;
            _handler.sendMessage(msg);
        }
        else
            games.add(idx,entry);
    }

    public static void setSlots(ClockSnapshot[] _slots) {
        slots = _slots;
    }

    /**
     * Creates a three-element array on first use and returns that same array afterwards, until
     * setSlots replaces it.
     */
    public static ClockSnapshot[] getOrCreateSlots() {
        if (slots==null)
            slots = new ClockSnapshot[3];
        return slots;
    }

    /**
     * Any exception from the grep count, including grep failing to run, falls back to
     * countGamesLocally, which yields 0 if that read fails too.
     */
    private int countGamesIn(String fileName) {
        int gameCount;
        try {
            gameCount = (int) countWithGrep(fileName);
        } catch (Exception e) {
            gameCount = countGamesLocally(fileName);
        }
        return gameCount;
    }

    public static ClockSnapshot[] getSlots()
    {
        return slots;
    }

    /**
     * Message 2 is sent after every 100 games and once at the end of readGames; nothing is sent
     * without a handler.
     */
    private void notifyCountChanged() {
        Handler _handler = GamesBrowserActivity.handler;
        if (_handler!=null)
            _handler.sendEmptyMessage(2);
    }

    /**
     * Message 4 ends open once totalGames is set; it is skipped without a handler.
     */
    private void notifyLoadDone() {
        Handler _handler  = GamesBrowserActivity.handler;
        if (_handler!=null)
            _handler.sendEmptyMessage(4);
    }

    /**
     * Returns the start line of the game at idx, taken from the loaded games if present,
     * otherwise located in the file.
     */
    public int getGameOffset(int idx, String selectedFile, int linenum, long filepos) {
        int gameOffset;
        // Loaded entries answer directly, and a null entry gives -1. Indexes beyond the list go to
        // PgnSeeker with the known line and file position, and it opens its own reader.
        if (games!=null && idx<games.size()) {
            GameEntry gameEntry = games.get(idx);
            gameOffset = gameEntry!=null?gameEntry.lineNumber:-1;
        }
        else
        {
            gameOffset = locator.findGameLine(idx, selectedFile, linenum, filepos);
        }

        return gameOffset;
    }

    public PgnReader openReader(String selectedFilename) throws FileNotFoundException {
        return locator.openPgnReader(selectedFilename);
    }

    /**
     * Copies tags, moves and the game index from the parsed game; lineNumber is left for the
     * caller to set, as readGames does.
     */
    GameEntry toSummary(Game g) {
        GameEntry entry = new GameEntry(g.getWhite(), g.getBlack(), g.getDate(),
                g.getResultStr(), g.getEvent(), g.getSite(), g.getRound(), g.getEco(),
                g.getTag("Annotator"), g.moves, g.fen, g.getStartComment());
        entry.index = g.getIndex();
        entry.whiteElo = g.getTag("WhiteElo");
        entry.blackElo = g.getTag("BlackElo");
        return entry;
    }

    public void reset() {
        AppUtils.logCrash("CPC reset");
        loadedCount = 0;
        // The static list is cleared and the adapter is told at once, so the view shows no stale
        // rows.
        games.clear();
        GamesBrowserActivity instance = GamesBrowserActivity.getInstance();
        if (instance!=null && instance.adapter!=null) {
            instance.adapter.notifyDataSetChanged();
        }

        stopped=false;
        // A null encoding makes the next PgnSeeker.openPgnReader detect the charset again.
        locator.encoding = null;
        closeReader();
    }

    public void loadGames(int idx)
    {
        if (totalGames > 0) {
            readGames(idx);
        }
    }

    public void open(String selectedFilename, int gamecount, Activity lastActivity) throws FileNotFoundException {
        AppUtils.logCrash("CPC oUF " + selectedFilename + " gamecount " + gamecount);
        fileName = selectedFilename;
        // The detected charset is stored in the seeker, so openReader below and later findGameLine
        // calls use it; "UTF-8" is used when detection gives null.
        locator.encoding = FileReaderUtil.detectCharset(fileName);
        if (locator.encoding ==null) {
            locator.encoding="UTF-8";
        }

        pgnReader = openReader(selectedFilename);

        // A count of -1 means the file must be counted; any other value is taken as given.
        if (gamecount == -1)
            gamecount = countGamesIn(selectedFilename);

        // the count is set on the UI thread; wait until it has been applied
        CountDownLatch countLatch = new CountDownLatch(1);
        // runOnUiThread runs the Runnable at once when called on the UI thread and posts it
        // otherwise; either way the await below returns only after totalGames holds the count.
        if (lastActivity!=null) {
            final int _gamecount = gamecount;
            lastActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    totalGames = _gamecount;
                    countLatch.countDown();
                }
            });
        } else {
            totalGames = gamecount;
            countLatch.countDown();
        }

        try {
            countLatch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // loadedCount restarts at 0 so that readGames appends from the start of the list.
        loadedCount = 0;
        notifyLoadDone();
    }

    public int countGamesLocally(String selectedFilename) {
        int gamecount = 0;
        try {
            // A failed read is printed and gives 0 games.
            gamecount=AppUtils.countGames(selectedFilename);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return gamecount;
    }

    public void closeReader() {
        // Reads the static field once into a local, then closes it and sets it to null; a second
        // call does nothing.
        PgnReader reader = pgnReader;
        if (reader != null)
        {
            reader.close();
            pgnReader = null;
        }
    }

    public void readGames(int idx) {
        try {
            while(!stopped) {
                int lineNumber = pgnReader.getLineNumber() + 1;
                Game next = pgnReader.nextGame();
                if (next == null) {
                    break;
                }
                GameEntry entry = toSummary(next);
                entry.lineNumber = lineNumber;
                insertSummary(loadedCount, entry);
                loadedCount++;
                if (loadedCount % 100 == 0)
                    notifyCountChanged();
            }
            notifyCountChanged();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (PgnException e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs grep -c for lines that begin with [White " in the file, so each game with such a tag
     * line counts once. It waits for the process and then parses its output; the last line that
     * parses as a number wins, and 0 comes back if none does. Failures to start or read throw, and
     * countGamesIn catches them.
     */
    public long countWithGrep(String selectedPgnFile) throws IOException, InterruptedException {
        String[] command = new String[]{"grep", "-c", "^\\[White \"", selectedPgnFile};
        Process p = java.lang.Runtime.getRuntime().exec(command);
        p.waitFor();
        BufferedReader b = new BufferedReader(new InputStreamReader(p.getInputStream()));
        String line;
        long count = 0;
        while ((line = b.readLine()) != null) {
            try {
                count = Long.parseLong(line);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return count;
    }
}
