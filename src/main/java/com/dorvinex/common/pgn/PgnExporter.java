/*
 * Converts EPD records into PGN text. exportPgn reads the records with EpdParser, and convertAll
 * turns each one into a game through convertRecord, then writes the joined text over the target
 * file. convertRecord wraps the FEN and the best move in a minimal tagged PGN string. It parses
 * that with PgnUtils, sets the id and start comment, and serialises the game again.
 */
package com.dorvinex.common.pgn;

import app.markup.PgnException;

import app.position.Board;

import app.game.Game;

import com.dorvinex.common.notation.PgnUtils;
import com.dorvinex.common.pgn.EpdParser.EpdRecord;

import com.dorvinex.common.util.FileUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;

public class PgnExporter {

    /**
     * Returns the text between the first and last double quote, so "id \"pos 1\"" gives "pos 1".
     * It returns null for null or empty input and for fewer than two quotes, because then the two
     * indexes are equal or both -1.
     */
    private String extractQuoted(String id) {
        if (id != null && id.length() > 0) {
            int indexOfAnn1 = id.indexOf('"');
            int indexOfAnn2 = id.lastIndexOf('"');
            if (indexOfAnn2 > indexOfAnn1) {
                return id.substring(indexOfAnn1 + 1, indexOfAnn2);
            }
        }
        return null;
    }

    private String convertAll(List<EpdRecord> recordList) {
        StringBuilder sb = new StringBuilder();
        StringBuilder b = new StringBuilder();
        for (EpdRecord epdRecord : recordList) {
            try {
                // The builder is shared across records, and clearing it keeps this movetext
                // from starting with the last one, even one that threw.
                b.delete(0, b.length());
                String s = convertRecord(b, epdRecord);
                // A record that throws is skipped with no output, so the file can hold fewer games
                // than the EPD had lines.
                sb.append(s).append('\n');
            } catch (IllegalArgumentException | PgnException | IOException e) {
            }
        }
        return sb.toString();
    }

    public String convertRecord(StringBuilder b, EpdRecord record) throws IOException {
        Board board = new Board(record.getFen(), false);
        String bm;
        if (record.getBestMove() != null && record.getBestMove().length() > 0) {
            // Side 0 gives movetext like "1. Nf3", and any other side gives "1... Nf3". Without a
            // best move the movetext is just "*". The caller must pass an empty builder.
            String s = board.getSideToMove() == 0 ? ". " : "... ";
            b.append(1);
            b.append(s);
            bm = record.getBestMove();
        } else {
            bm = "*";
        }
        b.append(bm);
        // The Result tag always credits the side to move, so it is "1-0" or "0-1" and never a
        // draw.
        String result = board.getSideToMove() == 0 ? "1-0" : "0-1";
        String gameStr = String.format("[Event \"?\"]\n[Site \"?\"]\n[Date \"????.??.??\"]\n[Round \"?\"]\n[White \"?\"]\n[Black \"?\"]\n[FEN \"%s\"]\n[Result \"%s\"]\n\n%s\n", record.getFen(), result, b.toString());
        Game game = PgnUtils.parsePgnString(gameStr);
        game.setId(extractQuoted(record.getId()));
        game.setStartComment(extractQuoted(record.getComment()));
        return PgnUtils.toPgnString(game);
    }


    public void exportPgn(String epdpath, File pgnFile) throws FileNotFoundException {
        EpdParser p = new EpdParser();
        List<EpdRecord> recordList = p.readEpdFile(epdpath);
        String pgnStr = convertAll(recordList);
        FileUtils.overwriteFile(pgnFile.getPath(), pgnStr);
    }
}
