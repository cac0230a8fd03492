/*
 * Reads an EPD text file as UTF-8 and turns each non-blank line into an EpdRecord holding a FEN,
 * an optional best move, a comment and an id. readEpdFile feeds lines one at a time to parseLine,
 * which splits the line on semicolons and on a "bm" or " c" marker. Records have no setters, so
 * their fields stay as parseLine built them.
 */
package com.dorvinex.common.pgn;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class EpdParser {

    private static final Charset CHARSET = Charset.forName("utf-8");

    /**
     * A missing file throws FileNotFoundException before any reading starts. An IOException during
     * reading is printed, and the records parsed up to that point are returned.
     */
    public List<EpdRecord> readEpdFile(String fileName) throws FileNotFoundException {
        FileInputStream fin = new FileInputStream(fileName);
        List<EpdRecord> recordList = new ArrayList<>();


        BufferedReader bin = new BufferedReader(new InputStreamReader(fin, CHARSET));

        try {
            String line;
            while ((line = bin.readLine()) != null) {
                // Whitespace-only lines are skipped, so parseLine only sees lines with content.
                if (line.trim().length() > 0) {
                    EpdRecord record = parseLine(line);
                    recordList.add(record);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return recordList;
    }


    public EpdRecord parseLine(String line) {
        System.out.println(line);
        String[] parts = line.split(";");
        String[] attrParts;
        String fen;
        String bestMove = null;
        // The "bm" test looks at the whole line, but only the first semicolon field is split. For
        // example, "8/8/8/8/8/8/8/K6k w - - bm Kb2; id \"t1\";" gives the fen "8/8/8/8/8/8/8/K6k w
        // - -" and the bestMove "Kb2".
        if (line.contains("bm")) {
            attrParts = parts[0].split("bm");
            fen = attrParts[0].trim();
            if (attrParts.length > 1) {
                bestMove = attrParts[1].trim();
            }
        } else {
            // With no "bm", the FEN is the first field up to its first " c", and bestMove stays
            // null.
            attrParts = parts[0].split(" c");
            fen = attrParts[0].trim();
        }
        String comment = null;
        String id = "";
        // Only the second and third fields are checked, and each is kept whole, key included. If
        // both start with the same key, the third wins. id defaults to "" but comment defaults to
        // null.
        if (parts.length > 1) {
            String p1 = parts[1].trim();
            if (p1.startsWith("c")) {
                comment = p1;
            } else if (p1.startsWith("id")) {
                id = p1;
            }

            if (parts.length > 2) {
                String p2 = parts[2].trim();
                if (p2.startsWith("c")) {
                    comment = p2;
                } else if (p2.startsWith("id")) {
                    id = p2;
                }

            }

        }
        return new EpdRecord(fen, bestMove, comment, id);
    }

    public static class EpdRecord {
        private String fen;
        private String bestMove;
        private String comment;
        private String id;

        public EpdRecord(String fen, String bestMove, String comment, String id) {
            super();
            this.fen = fen;
            this.bestMove = bestMove;
            this.comment = comment;
            this.id = id;
        }

        public String getFen() {
            return fen;
        }

        public String getBestMove() {
            return bestMove;
        }

        public String getComment() {
            return comment;
        }

        public String getId() {
            return id;
        }

        @Override
        public String toString() {
            return "EPD [fen=" + fen + ", bestMove=" + bestMove + ", comment=" + comment + ", id=" + id + "]";
        }

    }
}
