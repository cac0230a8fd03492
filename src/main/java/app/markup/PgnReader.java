/*
 * Parses PGN text game by game from a LineNumberReader, using one character of lookahead (peek
 * with mark and reset). nextGame reads the tags, then either a bare FEN line or the move text;
 * readMoves feeds that text as SAN into the Game's board, so the game records each move with its
 * comments, NAGs and variations. After a fault, fail skips to the next game before throwing, so
 * the caller can go on with nextGame. The games counter counts both read and failed games and
 * appears in error messages.
 */
package app.markup;

import app.game.Game;
import app.move.IllegalMoveException;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.List;

/**
 * Reads the games of a PGN text one after another: tags, moves, comments (kept as written, with
 * their [%clk ...] markers), NAGs ($n and !, ?, !!, ??, !?, ?!), nested variations and results.
 * A text that starts with a FEN instead is read as a game from that position.
 */
public class PgnReader {

    private static final List<String> RESULTS = Arrays.asList("1-0", "0-1", "1/2-1/2", "*");
    private static final List<String> SUFFIXES = Arrays.asList("!", "?", "!!", "??", "!?", "?!");

    private final LineNumberReader reader;
    private final String name;
    /**
     * Games read or skipped so far, which is also the index of the next game.
     */
    private int games;

    /** @param name the file name, used in error messages; may be null */
    public PgnReader(InputStream in, String name, Charset charset) {
        this.reader = new LineNumberReader(new InputStreamReader(in, charset));
        this.name = name;
    }

    /** Reads a file in ISO-8859-1, the PGN standard's character set. */
    public PgnReader(String filename) throws FileNotFoundException {
        this(new FileInputStream(filename), filename, Charset.forName("ISO-8859-1"));
    }

    /** The reader the games are read from; reading from it moves this reader on as well. */
    public LineNumberReader getReader() {
        return reader;
    }

    /** Number of line ends read so far. */
    public int getLineNumber() {
        return reader.getLineNumber();
    }

    public void close() {
        try {
            reader.close();
        } catch (IOException e) {
            // nothing left to release
        }
    }

    /**
     * Reads the next game, at its start position; null at the end of the text.
     *
     * @throws PgnException for a game that cannot be read (the reader then stands after it)
     */
    public Game nextGame() throws IOException {
        // Blank text, % lines and a byte order mark before a game are skipped; only the end of
        // input returns null.
        if (skipBlank() < 0) {
            return null;
        }
        Game game = new Game();
        boolean tags = false;
        while (peek() == '[') {
            readTag(game);
            tags = true;
            skipBlank();
        }
        // A first line like "rnbqkbnr/... w KQkq -" with no tags before it: the rest of the line
        // is taken whole as the FEN tag, and the game has no moves.
        if (!tags && startsWithFen()) {
            String fen = readLine().trim();
            try {
                game.setTag("FEN", fen);
            } catch (IllegalArgumentException e) {
                throw new PgnException(where() + e.getMessage());
            }
        } else {
            readMoves(game);
        }
        game.fen = game.getTag("FEN");
        StringBuilder moves = new StringBuilder();
        game.goToStart();
        while (game.goForward()) {
            // Side 1 to move means the move just played was White's. White moves get "N.", and a
            // first move by Black gets "N...", so a game from a Black-to-move FEN at move 10
            // starts "10... Nf6 11. ...".
            boolean white = game.getBoard().getSideToMove() == 1;
            if (white || moves.length() == 0) {
                moves.append(moves.length() == 0 ? "" : " ").append(game.getCurrentMoveNumber()).append(white ? "." : "...");
            }
            moves.append(' ').append(game.getLastMoveText());
        }
        game.moves = moves.toString();
        game.goToStart();
        game.setIndex(games++);
        return game;
    }

    private void readMoves(Game game) throws IOException {
        // Comment placement: the first comment after a move goes after it, and comments before the
        // first token go to the start comment. Any other comment waits in pending and goes before
        // the next move, or after the last move when a ')' or the end of the move text comes
        // first. In "1. e4 {a} {b} e5", a follows e4 and b precedes e5.
        int level = 0;
        boolean started = false, afterMove = false, afterComment = false;
        String pending = null;
        int c;
        // A '[' ends the move text, because it opens the next game's tags.
        while ((c = skipBlank()) >= 0 && c != '[') {
            // Consumes the character that skipBlank only peeked at.
            reader.read();
            if (c == '{' || c == ';') {
                String text = c == '{' ? readUntil('}') : readLine();
                // Line breaks inside a comment become spaces so each comment stays on one line; an
                // empty comment is dropped.
                text = text.replace('\r', ' ').replace('\n', ' ').trim();
                if (text.isEmpty()) {
                    continue;
                }
                if (afterMove && !afterComment) {
                    game.addCommentAfter(text);
                    afterComment = true;
                } else if (!started) {
                    game.addCommentBefore(text);
                } else {
                    pending = pending == null ? text : pending + " " + text;
                }
                continue;
            }
            started = true;
            if (c == '(') {
                // Steps back one move, so the variation's first move is made as a sibling of the
                // move it replaces.
                game.enterVariation();
                level++;
                afterMove = false;
            } else if (c == ')') {
                // An unmatched ')' is ignored.
                if (level > 0) {
                    if (pending != null) {
                        // A comment held since the last variation move closes that variation
                        // instead of waiting for the next main-line move.
                        game.addCommentAfter(pending);
                        pending = null;
                    }
                    game.exitVariation();
                    level--;
                }
                afterMove = false;
            } else if (c == '$') {
                // A '$' with no digits fails as well, since parsing an empty string throws
                // NumberFormatException.
                String digits = readSymbol();
                try {
                    game.addNag((char) Integer.parseInt(digits));
                } catch (NumberFormatException e) {
                    fail("bad NAG $" + digits);
                }
            } else {
                String token = (char) c + readSymbol();
                if (RESULTS.contains(token)) {
                    // A Result tag from the header takes precedence over the result token.
                    if (game.getTag("Result") == null) {
                        game.setTag("Result", token);
                    }
                    // Blanks and the line end after the result are consumed; any other text after
                    // it is left for the next call.
                    endLine();
                    break;
                }
                // Strips a move number: "12.e4" and "12...e5" leave the move and "12." leaves
                // nothing; a bare number is skipped as well.
                token = token.replaceFirst("^\\d+\\.+", "");
                if (token.isEmpty() || token.matches("\\d+")) {
                    afterMove = false;
                    continue;
                }
                // The lazy prefix leaves every trailing ! and ? to the group, so "e4!?" gives the
                // suffix "!?" and the token "e4".
                String suffix = token.replaceFirst("^.*?([!?]*)$", "$1");
                token = token.substring(0, token.length() - suffix.length());
                try {
                    // Check and mate signs stay on the token, because Board.parseSan strips them.
                    // A legal move reaches Game.recorded through moveMade, which moves the cursor
                    // onto its node, so the comments and NAGs below attach to that move.
                    game.getBoard().makeMove(token);
                } catch (IllegalMoveException e) {
                    fail("illegal move " + token);
                }
                if (pending != null) {
                    game.addCommentBefore(pending);
                    pending = null;
                }
                if (SUFFIXES.contains(suffix)) {
                    // The suffix's position in SUFFIXES plus one gives the NAG: "!" 1, "?" 2, "!!"
                    // 3, "??" 4, "!?" 5, "?!" 6; other runs of ! and ? are dropped.
                    game.addNag((char) (SUFFIXES.indexOf(suffix) + 1));
                }
                afterMove = true;
                afterComment = false;
            }
        }
        // A comment still pending goes after the last move made; if no move was made it joins the
        // start comment.
        if (pending != null) {
            game.addCommentAfter(pending);
        }
    }

    private void readTag(Game game) throws IOException {
        // Consumes the '['. The name runs up to the opening quote, a ']' or a line end, with white
        // space dropped. Inside the value a backslash keeps the next character, so \" and \\ come
        // out as " and \, and after the closing quote everything up to ']' is skipped. "[Name]" is
        // stored with an empty value; a tag not closed on its line fails.
        reader.read();
        StringBuilder name = new StringBuilder(), value = new StringBuilder();
        int c;
        while ((c = reader.read()) >= 0 && c != '"' && c != ']' && c != '\n') {
            if (!Character.isWhitespace(c)) {
                name.append((char) c);
            }
        }
        if (c == '"') {
            while ((c = reader.read()) >= 0 && c != '"' && c != '\n') {
                if (c == '\\') {
                    c = reader.read();
                }
                value.append((char) c);
            }
            while (c >= 0 && c != ']' && c != '\n') {
                c = reader.read();
            }
        }
        if (c != ']') {
            fail("broken tag " + name);
        }
        try {
            // Setting FEN here sets the board up; a bad FEN comes back as IllegalArgumentException
            // and is reported through fail.
            game.setTag(name.toString(), value.toString());
        } catch (IllegalArgumentException e) {
            fail(e.getMessage());
        }
    }

    /** Skips the rest of the game, then reports the fault. */
    private void fail(String message) throws IOException {
        // The location is taken before skipping so the message names where the fault was found;
        // the counter is raised here because the failed game never reaches the count in nextGame.
        String at = where();
        games++;
        int c;
        // Skips to the next '[' or result token; braced comments are read whole, so a bracket
        // inside one does not end the skip. The character read is joined with the rest of its
        // symbol, so '1' and "-0" make "1-0".
        while ((c = skipBlank()) >= 0 && c != '[') {
            reader.read();
            if (c == '{') {
                readUntil('}');
            } else if (RESULTS.contains((char) c + readSymbol())) {
                endLine();
                break;
            }
        }
        throw new PgnException(at + message);
    }

    private String where() {
        // LineNumberReader counts line ends from 0, hence + 1; games counts the games before this
        // one, hence + 1 as well.
        return (name == null ? "" : name + ":") + "line " + (reader.getLineNumber() + 1) + ", game " + (games + 1) + ": ";
    }

    /** True when the next word holds the seven slashes of a FEN's placement field. */
    private boolean startsWithFen() throws IOException {
        // The mark limit of 128 is above the 100 characters read, so reset stays valid.
        reader.mark(128);
        int slashes = 0, c;
        for (int i = 0; i < 100 && (c = reader.read()) >= 0 && !Character.isWhitespace(c); i++) {
            slashes += c == '/' ? 1 : 0;
        }
        reader.reset();
        return slashes == 7;
    }

    /** Skips white space and %-escaped lines; returns the next character (not read) or -1. */
    private int skipBlank() throws IOException {
        while (true) {
            // A '%' escapes the whole line wherever skipBlank meets it; U+FEFF covers a byte order
            // mark passed on by the decoder.
            int c = peek();
            if (c == '%') {
                readLine();
            } else if (c >= 0 && (Character.isWhitespace(c) || c == '\uFEFF')) {
                reader.read();
            } else {
                return c;
            }
        }
    }

    private int peek() throws IOException {
        // mark(1) allows reset after one character is read; at the end of input -1 is returned.
        reader.mark(1);
        int c = reader.read();
        reader.reset();
        return c;
    }

    /** Reads up to a white space or a character that starts another token. */
    private String readSymbol() throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Stops before these characters, so "e4{", "Nf3)" and "e4$1" each split into separate
        // tokens.
        while ((c = peek()) >= 0 && !Character.isWhitespace(c) && "{}()[];$".indexOf(c) < 0) {
            sb.append((char) reader.read());
        }
        return sb.toString();
    }

    private String readUntil(char end) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        // Consumes the end character itself; at the end of input it returns whatever was read.
        while ((c = reader.read()) >= 0 && c != end) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    private String readLine() throws IOException {
        String line = reader.readLine();
        return line == null ? "" : line;
    }

    /** Reads the rest of the line when only blanks are left on it. */
    private void endLine() throws IOException {
        int c;
        // Only blanks may come before the line end; anything else leaves the line unread. readLine
        // takes \n, \r or \r\n.
        while ((c = peek()) == ' ' || c == '\t') {
            reader.read();
        }
        if (c == '\r' || c == '\n') {
            reader.readLine();
        }
    }
}
