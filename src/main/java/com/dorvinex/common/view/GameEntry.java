/*
 * Mutable record of one game's header tags plus where the game sits in the source file.
 */
package com.dorvinex.common.view;

/**
 * A game's row in the games browser: its tags, its number in the file and the line it starts on.
 */
public class GameEntry {

    public int index;
    public String white;
    public String black;
    public String whiteElo;
    public String blackElo;
    public String eco;
    public String round;
    public String event;
    public String site;
    public String date;
    public String result;
    public int lineNumber;
    public long byteOffset;

    /**
     * Only the tag strings are set here; index, lineNumber and byteOffset stay 0 and the Elo
     * fields stay null until they are assigned separately.
     */
    public GameEntry(String white, String black, String date, String result, String event, String site,
                     String round, String eco, String annotator, String moves, String fen, String comment) {
        this.white = white;
        this.black = black;
        this.date = date;
        this.result = result;
        this.event = event;
        this.site = site;
        this.round = round;
        this.eco = eco;
    }
}
