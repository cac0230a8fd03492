/*
 * Helpers around PGN games and board coordinates. applyMove turns a pair of from and to squares
 * into a legal move, following an existing continuation or playing the move, and keeps the Result
 * tag in step on the main line. copyGameUpTo, together with copyExtraTags and replayUpTo, builds a
 * new game that starts at a chosen ply. parseIncomingIntent, parseSendOrViewIntent,
 * resolveIntentPath, getRealFilePath and readUriText turn an incoming Intent into a file path or
 * PGN/FEN text. The remaining helpers parse or write PGN strings, decode a FEN board into 64
 * bytes, convert squares to coordinates and back, and query or trim a game's place in its move
 * tree.
 */
package com.dorvinex.common.notation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.Toast;

import app.Square;
import app.game.Game;
import app.game.GameVisitor;
import app.markup.PgnReader;
import app.markup.PgnWriter;
import app.move.IllegalMoveException;
import app.move.Move;
import app.position.Board;
import com.crashlytics.android.Crashlytics;
import com.dorvinex.common.AppUtils;
import com.dorvinex.common.R;
import com.dorvinex.common.util.FilePathResolver;
import com.dorvinex.common.util.FileUtils;
import io.fabric.sdk.android.Fabric;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class PgnUtils {

    public static SpannableStringBuilder pgnText = new SpannableStringBuilder();

    public static HashMap<Integer, Object> annotationMap = new HashMap<Integer, Object>();
    public static List<Integer> selectedIndexes = new ArrayList<Integer>();
    public static Game currentGame;

    private static final String TAG = PgnUtils.class.getSimpleName();

    /**
     * When true, applyMove plays a move with makeMove even when it matches an existing next move.
     */
    public static boolean forceRecord = false;

    public static final Charset UTF8 = Charset.forName("utf-8");
    private final static Pattern INVALID_CHARS = Pattern.compile("[^\\w-]");
    private final static Pattern WHITESPACE = Pattern.compile("[\\s]");

    /**
     * Find a move in the game's list of moves.
     *
     * @return array index or -1
     */
    private static int findCharIndex(char move, Game g) {
        if (g != null) {
            char[] sans = g.getNextMoves();
            // Linear search of getNextMoves(); the first equal element wins, and a null game
            // gives -1.
            for (int i = 0; i < sans.length; i++) {
                if (sans[i] == move)
                    return i;
            }
        }
        return -1;
    }

    /**
     * Apply move and add to history.
     *
     * @return 1 if the move was applied, 3 if a promotion piece still has to be chosen
     */
    public static int applyMove(int source, int target, int promote, Game g) throws IllegalMoveException {
        Board board = g.getBoard();
        char[] moves = board.getLegalMoves();
        // Each char from getLegalMoves encodes a move; the one whose from and to squares match the
        // request is played.
        for (int i = 0; i < moves.length; i++) {
            char move = moves[i];
            int sourcex = Move.fromSquare(move);
            int targetx = Move.toSquare(move);

            if (sourcex == source && targetx == target) {
                if (Move.isPromotion(move)) {
                    if (promote == -1) {
                        return 3;// promotion piece not chosen yet
                    }
                    // 4 - promote maps the chosen index onto the value getLegalMove takes; for
                    // example, promote 0 gives 4.
                    move = board.getLegalMove(sourcex, targetx, 4 - promote);
                }
                // The chosen move, including one rebuilt for a promotion, must pass Move.isValid,
                // or the call throws before the board changes.
                if (Move.isValid(move) == false) {
                    throw new IllegalMoveException(move);
                }

                int idx = findCharIndex(move, g);
                // An existing continuation is selected rather than played again; 1 is returned in
                // both branches.
                if (idx != -1 && forceRecord == false) {
                    // exists, go to it
                    g.selectVariation(idx);
                } else {
                    board.makeMove(move);
                    // The Result tag changes only on the main line. At game over with
                    // side 0 to move, the result is 0-1.
                    if (isOnMainLine(g)) {
                        String res = g.getResultStr();
                        if (board.isGameOver()) {
                            res = board.getSideToMove() == 0 ? "0-1" : "1-0";
                        } else if (board.isDraw()) {
                            res = "1/2-1/2";
                        }
                        g.setTag("Result", res);
                    }
                }
                return 1;
            }
        }
        // Reached when no legal move has both squares; the message names the two squares and the
        // last move.
        String errorMsg = "from " + Square.squareName(source) + " to " + Square.squareName(target)
                + " lastmove " + g.getLastMoveText();
        throw new IllegalMoveException(errorMsg);
    }

    /**
     * Copies the tags of the game and replays its moves from the given ply into a new game.
     */
    public static Game copyGameUpTo(Game original, int pos) {
        Game g = new Game();
        // Moves the original to ply pos and into a variation there, so the caller's game changes
        // position; the FEN read below is the board at that ply.
        original.gotoPly(pos);
        original.enterVariation();
        copyExtraTags(g, original);
        // Set after the copied tags so that it replaces any FEN tag of the original, making the
        // new game start from the position at pos.
        g.setTag("FEN", original.getBoard().getFen());

        replayUpTo(original, g, pos);
        return g;
    }

    /**
     * Values taken from an incoming Intent; plyNum and colorStr hold numbers as strings.
     */
    public static class IncomingExtras {
        public String pgnOrFen;
        public String filename;
        public String plyNum;
        public String colorStr;
        public boolean flipped;

        @Override
        public String toString() {
            return "IncomingExtras{" +
                    "pgnOrFen='" + pgnOrFen + '\'' +
                    ", filename='" + filename + '\'' +
                    ", plyNum='" + plyNum + '\'' +
                    ", colorStr='" + colorStr + '\'' +
                    ", isFlipped=" + flipped +
                    '}';
        }
    }

    /**
     * A null intent gives null. Without a data URI, a PGN or FEN send or view intent wins;
     * otherwise plain text that does not start with "http" becomes pgnOrFen. With a URI, the path
     * comes from resolveIntentPath, and a file URI that yields no path is read as text. On an
     * IOException or SecurityException the error is logged and pgnOrFen stays null; in this path
     * ply, color and flip are set to their defaults.
     */
    public static IncomingExtras parseIncomingIntent(Context context, Intent intent) {
        IncomingExtras dest = null;
        if (intent != null) {
            dest = new IncomingExtras();
            String scheme = null;
            Uri uri = null;
            String pgnOrFen = null;
            String filename = null;
            try {
                uri = intent.getData();
                intent.getExtras();

                if (uri == null) {
                    String intentMimeType = intent.getType();
                    String text = intent.getStringExtra(Intent.EXTRA_TEXT);
                    AppUtils.logCrash("NCC gpofi type "+intentMimeType+
                            " xt "+text+
                            " ac "+intent.getAction());

                    IncomingExtras sendOrView = parseSendOrViewIntent(intent);
                    if (sendOrView != null) {
                        return sendOrView;
                    }

                    if ("text/plain".equals(intentMimeType) && text != null && !text.startsWith("http")) {
                        pgnOrFen = text;
                    }
                    filename = null;
                } else {
                    scheme = intent.getScheme();
                    filename = resolveIntentPath(context, intent);

                    if (filename == null && isFileScheme(scheme)) {
                        pgnOrFen = readUriText(context, uri);
                    }
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
                pgnOrFen = null;
            }
            catch (SecurityException e) {
                Crashlytics.logException(e);
                pgnOrFen = null;
            }

            dest.pgnOrFen=pgnOrFen;
            dest.filename=filename;
            dest.plyNum=null;
            dest.colorStr=null;
            dest.flipped=false;
        }

        return dest;
    }

    /**
     * Only ACTION_SEND or ACTION_VIEW with the PGN or FEN MIME type give a result; anything else
     * returns null. A send with EXTRA_STREAM gives the stream URI's encoded path as filename;
     * otherwise ply (only when not -1), color, flip and the EXTRA_TEXT text are taken. Example:
     * with no KEY_COLOR extra, colorStr is "-1".
     */
    static IncomingExtras parseSendOrViewIntent(Intent intent) {

        IncomingExtras dest=null;

        String intentMimeType = intent.getType();
        String text = intent.getStringExtra(Intent.EXTRA_TEXT);
        AppUtils.logCrash("NCC gpofi type "+intentMimeType+
                " xt "+text+
                " ac "+intent.getAction());
        boolean isPgn = "application/x-chess-pgn".equals(intentMimeType) ||
                "application/x-chess-fen".equals(intentMimeType);

        boolean isSendOrViewAction = Intent.ACTION_SEND.equals(intent.getAction()) ||
                Intent.ACTION_VIEW.equals(intent.getAction());

        if (isSendOrViewAction && isPgn)
        {
            dest = new IncomingExtras();
            Bundle extras = intent.getExtras();

            if (Intent.ACTION_SEND.equals(intent.getAction()) && extras != null &&
                    extras.containsKey(Intent.EXTRA_STREAM)) {
                Uri fileUri = (Uri) extras .get(Intent.EXTRA_STREAM);
                dest.filename = fileUri.getEncodedPath();
            } else {
                int idx = intent.getIntExtra("KEY_PLY_NUM", -1);
                if (idx != -1) {
                    dest.plyNum = String.valueOf(idx);
                }
                dest.colorStr = String.valueOf(intent.getIntExtra("KEY_COLOR", -1));
                dest.flipped = intent.getBooleanExtra("KEY_FLIPPED", false);
                dest.pgnOrFen = text;
            }
        }
        return dest;
    }

    /**
     * A null game gives null; otherwise the game's model is written through PgnWriter into a
     * string.
     */
    public static String toPgnString(Game game) {
        String pgn = null;
        if (game != null) {
            StringWriter sw = new StringWriter();
            new PgnWriter(sw).write(game.getModel());
            pgn = sw.toString();
        }
        return pgn;
    }

    /**
     * FilePathResolver is tried first. When it gives null for a URI with the given provider
     * authority whose path contains /downloads, the path is rebuilt under external storage's
     * Download folder with the URI's last segment. On any exception the raw URI path is used, cut
     * to begin at /storage/, so "/x/storage/emulated/0/a.pgn" becomes "/storage/emulated/0/a.pgn".
     */
    static String getRealFilePath(Context context, Uri data) {
        String fixedPath;
        try {
            fixedPath = FilePathResolver.resolve(context, data);
            if (fixedPath == null && data.getPath() != null) {
                if ("com.android.chrome.FileProvider".equals(data.getAuthority()) &&
                        data.getPath().contains("/downloads")) {
                    fixedPath = Environment.getExternalStorageDirectory().toString() + "/Download/" +
                            data.getLastPathSegment();
                }
            }
        } catch (Exception e) {
            AppUtils.logCrash("getRealFilePath err: path " + data.getPath() + " data " + data);
            if (Fabric.isInitialized())
                Crashlytics.logException(e);
            fixedPath = data.getPath();
            if (fixedPath != null) {
                if (fixedPath.contains("/storage/")) {
                    fixedPath = fixedPath.substring(fixedPath.indexOf("/storage/"));
                }
            }
        }
        return fixedPath;
    }

    /**
     * Copies every tag of the original onto g, overwriting any tag of the same name.
     */
    private static void copyExtraTags(Game g, Game original) {
        String[] tagNames = original.getTagNames();
        for (int i = 0; i < tagNames.length; i++) {
            String tag = tagNames[i];
            g.setTag(tag, original.getTag(tag));
        }
    }

    /**
     * Copies the start comment, then walks the original. started turns true once the ply the
     * original reports reaches pos, and it stays true, so only moves from there on are made on g's
     * board, each followed by its comment before, its NAGs and its comment after. Variation starts
     * and ends are mirrored on g for the whole walk, including before pos. An illegal move is
     * printed, and its comments are still added.
     */
    private static void replayUpTo(final Game original, final Game g, final int pos) {
        String startComment = original.getStartComment();
        if (startComment != null) {
            g.setStartComment(startComment);
        }

        original.walk(new GameVisitor() {
            boolean started = false;

            @Override
            public void visitMove(Move move, char[] nags, String commentBefore, String commentAfter, int totalMoves, int variation) {
                int ply = original.getPly();
                if (ply >= pos)
                    started = true;
                if (move != null) {
                    if (started) {
                        try {
                            g.getBoard().makeMove(move);
                        } catch (IllegalMoveException e) {
                            e.printStackTrace();
                        }

                        if (commentBefore != null) {
                            g.addCommentBefore(commentBefore);
                        }
                        if (nags != null) {
                            for (int i = 0; i < nags.length; i++) {
                                char nag = nags[i];
                                g.addNag(nag);
                            }
                        }
                        if (commentAfter != null) {
                            g.addCommentAfter(commentAfter);
                        }
                    }
                }
            }

            @Override
            public void visitVariationStart(int i) {
                g.enterVariation();
            }

            @Override
            public void visitVariationEnd(int i) {
                g.exitVariation();
            }
        }, true);
    }

    /**
     * Reads only the piece placement field and stops at the first space. The index is row*8+file,
     * counting rows from the first one written, so in "8/8/8/8/8/8/8/K7 w" the K lands at 7*8+0 =
     * 56. Digits skip that many files, and '/' starts the next row. Uppercase pieces store
     * pieceCode+10, lowercase pieces store pieceCode+20, and empty squares stay 0. A character
     * that pieceCode maps to -1 is ignored without advancing the file, and squares at 64 or above
     * are dropped.
     */
    public static byte[] decodeBitboard(String fen) {
        char[] arr = fen.toCharArray();

        byte[] bb = new byte[64];
        int horiz_y = 0;
        int hoz = 0;

        for (int i=0;i<arr.length;i++) {
            if (arr[i]==' ') {
                i++;
                char turn = arr[i];
                break;
            } else if (arr[i]=='/') {
                horiz_y++;
                hoz=0;
            } else {
                if (AppUtils.isDigitChar(arr[i])) {
                    int digit = Character.digit(arr[i], 10);
                    hoz+=digit;
                } else {
                    char piece = arr[i];
                    int code = AppUtils.pieceCode(piece);
                    if (code!=-1) {
                        int square = horiz_y*8+hoz;
                        if (square<64) {
                            if (Character.isLowerCase(piece)) {
                                code+=20;
                                bb[square] = (byte) code;
                            } else {
                                code+=10;
                                bb[square] = (byte) code;
                            }
                        }
                        hoz++;
                    }
                }
            }
        }
        return bb;
    }

    /**
     * The file is square % 8 and the row is 7 - square / 8, so square 0 gives (0, 7) and square 63
     * gives (7, 0); flipped mirrors both, turning (0, 7) into (7, 0).
     */
    public static int[] squareToCoords(int square, boolean flipped) {
        int[] coords={-1,-1};
        int horiz_x = square % 8;
        int horiz_y = 7-square/8;
        if (flipped) {
            horiz_x=7-horiz_x;horiz_y=7-horiz_y;
        }
        coords[0]=horiz_x;coords[1]=horiz_y;
        return coords;
    }

    /**
     * Converts two coordinate pairs back to square indices; the square of the second pair comes first.
     */
    public static int[] coordsToSquares(boolean flipped, int x1, int y1, int x2, int y2) {
        if (flipped) {
            y2=7-y2;x2=7-x2;
            y1=7-y1;x1=7-x1;
        }

        // Simplifies to 56 - 8*y2 + x2, the inverse of squareToCoords: (0, 7) gives 0 and (7, 0)
        // gives 63.
        int x = 8*y2+(8-x2);
        x= 8*8-x;

        int y = 8*y1+(8-x1);
        y= 8*8-y;
        return new int[]{x,y};
    }


    /**
     * A string that starts with "1." is taken as bare movetext and gets a header of placeholder
     * tags first, so the reader sees a full game. Invisible characters are stripped and the text
     * is read as UTF-8. Only the first game is returned, positioned at its start, or null if none
     * parses.
     */
    public static Game parsePgnString(String pgn) throws IOException {
        String header = "[Event \"?\"]\n"+
                "[Site \"?\"]\n" +
                "[Date \"????.??.??\"]\n" +
                "[Round \"?\"]\n" +
                "[White \"?\"]\n" +
                "[Black \"?\"]\n" +
                "[Result \"*\"]\n" +
                "\n";

        if (pgn.startsWith("1.")) {
            pgn = header+pgn;
        }

        String text = AppUtils.stripInvisible(pgn);

        InputStream is = new ByteArrayInputStream(text.getBytes(UTF8));
        PgnReader reader = new PgnReader(is, null, UTF8);
        Game g = reader.nextGame();
        if (g != null)
            g.goToStart();
        return g;
    }

    /**
     * Resolves the file name or URL an intent points to.
     */
    static String resolveIntentPath(Context context, Intent intent) throws IOException
    {
        // http and https URIs are returned as their full data string. For "content", a path from
        // getRealFilePath is kept only when it is non-empty, absolute and contains ".pgn".
        // Otherwise the content is copied into at_import.pgn in the app's external files folder,
        // and that path is returned even when the read gave no text to write. Other non-file
        // schemes give null. File URIs, and data with no scheme, give the decoded path, so "%20"
        // becomes a space.
        String scheme = intent.getScheme();
        Uri data = intent.getData();
        String filename = null;
        if (isHttpScheme(scheme))
        {
            filename = intent.getDataString();
        }
        else if (!isFileScheme(scheme) && scheme != null)
        {
            if ("content".equals(scheme))
            {
                filename = getRealFilePath(context, data);
                if (TextUtils.isEmpty(filename) || filename.contains(".pgn")==false || !filename.startsWith("/")) {
                    filename = context.getExternalFilesDir(null).getAbsolutePath()+ File.separator+"at_import.pgn";
                    String text = readUriText(context, data);
                    if (!TextUtils.isEmpty(text))
                        FileUtils.overwriteFile(filename, text);
                }
            }
        }
        else if (data != null)
        {
            filename=data.getEncodedPath();
            if (filename!=null)
                filename = Uri.decode(filename);
        }
        return filename;
    }

    /**
     * Reads in 16 KB chunks until read returns 0 or less; ByteArrayOutputStream.toString decodes
     * with the platform default charset. If memory runs out, an error toast is shown and null is
     * returned; an IOException reaches the caller.
     */
    public static String readUriText(Context context, Uri data) throws IOException {
        AppUtils.logCrash("NCC rID");
        String text=null;
        try {
            InputStream stream = context.getContentResolver().openInputStream(data);
            // Bytes are decoded once at the end, so a character split between chunks stays whole.
            ByteArrayOutputStream sb = new ByteArrayOutputStream();
            while (true) {
                byte[] arr = new byte[16*1024];
                int c = stream.read(arr);
                if (c<=0)
                    break;
                sb.write(arr,0,c);
            }
            stream.close();
            text=sb.toString();
        } catch (OutOfMemoryError err) {
            Toast.makeText(context, R.string.error,Toast.LENGTH_LONG).show();
        }
        return text;
    }

    /**
     * Leaves any variation, undoes one move and compares the plies, then goes back to the saved
     * ply. The result is true when that undo leaves the ply unchanged, and also for a null game.
     */
    public static boolean hasNoPositionChange(Game g) {
        if (g!=null) {
            int srcPly = g.getPly();
            g.exitVariation();
            g.undoMove();
            int dstPly = g.getPly();
            g.gotoPly(srcPly);
            return srcPly==dstPly;
        }
        return true;
    }

    /**
     * Goes back to the start and keeps selecting continuation 0 until the saved ply is reached
     * (true) or no continuation can be selected (false); varIdx stays 0 throughout. The saved ply
     * is restored afterwards, and a null game gives false.
     */
    public static boolean isOnMainLine(Game g) {
        if (g!=null) {
            int srcPly = g.getPly();
            g.goToStart();
            int varIdx=0;
            boolean foundLinear = false;
            do {
                boolean selected = g.selectVariation(varIdx);
                if (!selected)
                    break;
                if (srcPly==g.getPly()) {
                    foundLinear = true;
                    break;
                }
            } while (true);
            g.gotoPly(srcPly);
            return foundLinear;
        }
        return false;
    }

    /**
     * Case-sensitive comparison; a null scheme gives false.
     */
    private static boolean isFileScheme(String scheme) {
        return "file".equals(scheme);
    }

    public static void deleteRemainingMoves(Game g) {
        // A null game is ignored.
        if (g!=null) {
            int srcPly = g.getPly();
            // Deletes the moves after the current one and stays on it; a game without moves is
            // left untouched.
            if (g.hasMoves()) {
                g.deleteRemainingMoves();
                g.gotoPly(srcPly);
            }
        }
    }

    /**
     * Case-sensitive, so "HTTP" does not match; a null scheme gives false.
     */
    private static boolean isHttpScheme(String scheme) {
        return "http".equals(scheme) || "https".equals(scheme);
    }
}
