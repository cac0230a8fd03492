/*
 * Locates games inside a PGN file by position. openPgnReader builds a PgnReader with the cached or
 * detected charset. skipToGame moves an opened reader forward by a character mark and then line by
 * line to a target line. findGameLine combines both to find the line right after the game at a
 * known position, and gives -1 when no further game follows; the encoding field is shared with
 * PgnCache, which sets and clears it.
 */
package com.dorvinex.common.notation;

import app.game.Game;
import app.markup.PgnException;
import app.markup.PgnReader;
import com.dorvinex.common.file.FileReaderUtil;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.LineNumberReader;
import java.nio.charset.Charset;

public class PgnSeeker {

    /**
     * Charset name used by openPgnReader, which detects and keeps one when it is null;
     * PgnCache.open sets it and PgnCache.reset clears it.
     */
    protected String encoding;

    /**
     * Skips characters on the underlying LineNumberReader, then reads whole lines until
     * pgnReader's line count reaches startLine or the file ends. A mark of 0 or less skips
     * nothing, and a mark of 500 skips 499 characters. Only end of file ends the loop early, so it
     * relies on pgnReader's line count following the lines read from its reader.
     */
    public static void skipToGame(long mark, int startLine, PgnReader pgnReader) throws IOException {
        LineNumberReader reader = pgnReader.getReader();
        System.out.println("goto game start, line " + startLine+" mark " + mark+" currline "+pgnReader.getLineNumber());
        if (mark>0)
            mark--;
        reader.skip(Math.max(mark, 0));
        System.out.println("line number after skipping " + pgnReader.getLineNumber());
        while (startLine > pgnReader.getLineNumber()) {
            String pgnString = reader.readLine();
            System.out.println("skipping line " + pgnString);
            if (pgnString == null)
                break;
        }
    }

    /**
     * Skips to the given line of the file and returns the line number after the game found there,
     * or -1 if no game follows it.
     */
    public int findGameLine(int gamepos, String filename, int knownLineNumber, long filepos) {
        int lineNum = -1;
        PgnReader reader;
        try {
            reader = openPgnReader(filename);
            skipToGame(filepos, knownLineNumber, reader);
            System.out.println("line number after gotostart of current game " + reader.getLineNumber());
            Game _currentGame = reader.nextGame();
            if (_currentGame != null) {
                System.out.println("game " + _currentGame.getWhite() + " - " + _currentGame.getBlack() +
                        " startline -1 nextgamelinenum " + reader.getLineNumber() + " lm " + _currentGame.getLastMoveText());
                int nextLine = reader.getLineNumber() + 1;
                try {
                    System.out.println("line num " + nextLine);
                    _currentGame = reader.nextGame();
                    if (_currentGame == null) {
                        System.out.println("next game " + _currentGame + " returning -1");
                    } else {
                        lineNum = nextLine;
                    }
                } catch (PgnException e) {
                    e.printStackTrace();
                    return nextLine;
                } catch (IOException e) {
                    e.printStackTrace();
                    return nextLine;
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return lineNum;
        } catch (PgnException e) {
            e.printStackTrace();
            return lineNum;
        } catch (IOException e) {
            e.printStackTrace();
            return lineNum;
        }
        reader.close();
        return lineNum;
    }

    /**
     * A detected charset is stored in encoding and reused by later calls; when detection finds
     * none, the PgnReader filename constructor is used. A FileNotFoundException reaches the
     * caller, while other IOExceptions are printed and give null.
     */
    public PgnReader openPgnReader(String filename) throws FileNotFoundException {
        PgnReader reader=null;
        try {
            System.out.println("create new pgnreader object, file " + filename+" mencoding "+encoding);
            if(encoding ==null) {
                encoding = FileReaderUtil.detectCharset(filename);
            }
            if (encoding !=null) {
                Charset charset = Charset.forName(encoding);
                FileInputStream fileInputStream = new FileInputStream(filename);

                reader = new PgnReader(fileInputStream, filename, charset);
            } else {
                reader = new PgnReader(filename);
            }
        } catch (FileNotFoundException e) {
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return reader;
    }
}
