/*
 * Renders a game as HTML notation. toHtml walks a Game built from the same model with a visitor
 * that writes move links, move numbers, NAG symbols, comments, variation brackets and clock
 * markers into one StringBuilder, then adds the result and a closing paragraph. Each %clk value is
 * compared with the previous clock of the same side, starting from the base time that
 * parseClockInfo reads from the TimeControl tag, and the time used plus the increment is shown;
 * when no difference can be computed, %emt values are shown instead. repeatMoveNumber is instance
 * state that persists between toHtml calls, and elementName links buildHighlightScript to a later
 * buildResetScript.
 */
package com.dorvinex.common.notation;

import android.text.TextUtils;

import com.dorvinex.common.AppUtils;
import com.dorvinex.common.util.FormatUtils;

import app.game.Game;
import app.game.GameVisitor;
import app.move.Move;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Formats the moves, comments and clock markers of a game as HTML notation.
 */
public class NotationFormatter {

    protected static final String TAG = NotationFormatter.class.getSimpleName();

    /**
     * Comment markers that are removed from the displayed comment text
     */
    public static final Pattern calPattern = Pattern.compile("\\[%cal .*?]");
    /**
     * Each marker pattern uses a reluctant match, so it ends at the first ']' and "[%emt 0:00:05]
     * text [x]" loses only its first bracket.
     */
    private static final Pattern emtPattern = Pattern.compile("\\[%emt .*?]");
    public static final Pattern clkPattern = Pattern.compile("\\[%clk .*?]");
    private static final Pattern urlPattern = Pattern.compile(
            "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]");

    /**
     * Name of the last highlighted move element
     */
    private String elementName;

    /**
     * Whether the next move has to repeat its move number
     */
    private boolean repeatMoveNumber;

    /**
     * Only the first URL found is wrapped in a link; text without a URL comes back unchanged.
     * Callers pass HTML-encoded text, and since '&' and ';' are in the URL class, an encoded
     * "&amp;" stays inside the link.
     */
    static String linkify(String text) {
        Matcher m = urlPattern.matcher(text);
        if (!m.find()) {
            return text;
        }
        return m.replaceFirst("<a href=\"" + m.group() + "\"><u>" + m.group() + "</u></a>");
    }

    /**
     * Format 0 wraps the notation in a chess span; any other format returns it unchanged, matching
     * the format toHtml passes to getNotation.
     */
    static String wrapChessSpan(String text, int type) {
        if (type == 0) {
            return String.format("<span class=\"chess\">%s</span>", text);
        } else {
            return text;
        }
    }

    /**
     * Computes the difference between two clock times (hh:mm:ss) plus the increment and formats it.
     * If the first time cannot be parsed and has no colon, it is read as a number of seconds instead.
     *
     * @param time1 first clock time
     * @param time2 second clock time
     * @return formatted difference string, or null on parse error
     */
    public static String formatClockDiff(String time1, String time2, int timeControlIncrement) {
        // Both times are parsed with the same pattern, so only their difference matters. Example:
        // time1 "0:07:45", time2 "0:08:00" and increment 2 give 15 + 2 = 17 seconds.
        SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss");
        String result = null;
        try {
            Date d1 = sdf.parse(time1);
            Date d2 = sdf.parse(time2);
            // Each time is cut to whole seconds before subtracting, and the absolute value is
            // taken only after the increment is added.
            long diffSeconds = Math.abs((d2.getTime() / 1000) - (d1.getTime() / 1000)
                    + timeControlIncrement);
            result = FormatUtils.formatSeconds((int)diffSeconds);
        } catch (ParseException e) {
            // Fall back: the string may just be a number of seconds
            if (time1.indexOf(':') < 0) {
                try {
                    result = FormatUtils.formatDuration((int) Float.parseFloat(time1));
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Extracts the clock time from a list of bracket tokens.
     * Looks for %clk or %emt entries and returns the associated time string.
     *
     * @param arguments list of bracket contents from a move comment
     * @return the clock time string or null
     */
    public static String extractTimeArg(List<String> arguments) {
        // A null list gives null. The first %clk or %emt token that has a value after a space
        // wins, so "%clk 0:07:45" gives "0:07:45". A bare "%clk" is skipped and the search goes
        // on.
        if (arguments != null) {
            for (String arg : arguments) {
                final boolean isClk = arg.startsWith("%clk");
                final boolean isEmt = arg.startsWith("%emt");
                if (isClk || isEmt) {
                    String[] values = arg.split(" ");
                    if (values.length > 1) {
                        return values[1];
                    }
                }
            }
        }
        return null;
    }

    /**
     * Formats a colon separated clock duration.
     *
     * @param clockDuration raw clock string
     * @return formatted string, or an empty string if a part is not a number
     */
    public static String parseDuration(String clockDuration) {
        StringBuilder clockBuilder = new StringBuilder();
        // Example: "1:02:03" passes 1, 2 and 3, and "2:03" passes 0, 2 and 3; any other count
        // passes zeros.
        String[] sub = clockDuration.split(":");
        // If a part is not a number, the builder stays empty and "" is returned.
        try {
            clockBuilder.append(FormatUtils.formatTime(
                    sub.length == 3 ? Integer.parseInt(sub[0]) : 0,
                    sub.length == 3 || sub.length == 2 ? Integer.parseInt(sub[sub.length - 2]) : 0,
                    sub.length == 3 || sub.length == 2 ? Integer.parseInt(sub[sub.length - 1]) : 0));
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        return clockBuilder.toString();
    }

    /**
     * Strips clock, cal and emt markers from a comment.
     *
     * @param comment raw comment text
     * @return cleaned comment text, or empty string if nothing is left
     */
    public static String stripMarkers(String comment) {
        // Each marker is replaced by a space rather than removed, so "a[%clk 1:00]b" becomes "a
        // b". Clock markers go first, then cal, then emt, and the final trim turns a comment of
        // only markers into "".
        String stripped = comment;
        Matcher cl = clkPattern.matcher(stripped);
        while (cl.find()) {
            stripped = cl.replaceAll(" ");
        }
        Matcher cal = calPattern.matcher(stripped);
        while (cal.find()) {
            stripped = cal.replaceAll(" ");
        }
        Matcher emt = emtPattern.matcher(stripped);
        while (emt.find()) {
            stripped = emt.replaceAll(" ");
        }
        return stripped.trim();
    }

    /**
     * Collects the contents of all [ ] square brackets into a string list.
     * <p>
     * splitBrackets("best play. [%clk 7:45]") returns ["%clk 7:45"]
     *
     * @param text string to split
     * @return contents of the square brackets as string list
     */
    public static List<String> splitBrackets(String text) {
        // The reluctant group makes "[%clk 7:45] x [%emt 0:05]" give two items instead of one
        // spanning both brackets.
        final Pattern p = Pattern.compile("\\[(.*?)\\]");
        final Matcher m = p.matcher(text);
        List<String> items = new ArrayList<>();
        while (m.find()) {
            items.add(m.group(1));
        }
        return items;
    }

    /**
     * clearAnnotations suppresses only the clock and emt time spans; comment text is still
     * written.
     */
    public String toHtml(final Game game, final int height, final int format, boolean clearAnnotations) {
        final StringBuilder sb = new StringBuilder();
        if (game != null) {
            final String timeControl = game.getTag("TimeControl");
            final ClockInfo clock = parseClockInfo(timeControl);

            // The visitor reads the side to move, ply and move number from this copy while the
            // walk moves through it.
            Game copy = new Game(game.getModel());
            final String start = copy.getStartComment();
            if (!AppUtils.isBlank(start)) {
                sb.append("<span class=\"comment\">");
                String text = linkify(TextUtils.htmlEncode(start));
                sb.append(text);
                sb.append("</span> ");
            }

            // A game starting with black to move repeats the number before its first move
            if (copy.getBoard().getSideToMove() == 1) {
                repeatMoveNumber = true;
            }
            copy.walk(new GameVisitor() {
                private boolean variationStarted, variationEnded;
                private boolean inAnnotation;
                private String lastClockWhite;
                private String lastClockBlack;

                {
                    // Both sides start from the TimeControl base time, so each side's first %clk
                    // shows the time used since the start; with no usable TimeControl, that first
                    // %clk gives no difference.
                    lastClockBlack = (clock != null) ? clock.clockTime : null;
                    lastClockWhite = (clock != null) ? clock.clockTime : null;
                }

                public void appendTimeComment(StringBuilder sb, String left, int sideToMove) {
                    List<String> lbrkt = splitBrackets(left);
                    String dur = extractTimeArg(lbrkt);
                    String clockDiff = null;
                    if (dur != null) {
                        int increment = (clock != null) ? clock.increment : 0;
                        // sideToMove is the side to move after the move, so each side is always
                        // compared with its own previous clock.
                        if (sideToMove == 0) {
                            clockDiff = (lastClockWhite != null) ?
                                    formatClockDiff(dur, lastClockWhite, increment) : null;
                            lastClockWhite = dur;
                        } else {
                            clockDiff = (lastClockBlack != null) ?
                                    formatClockDiff(dur, lastClockBlack, increment) : null;
                            lastClockBlack = dur;
                        }
                    }
                    // When there is no previous clock, or formatClockDiff returns null, the %emt
                    // markers of the same comment are shown instead.
                    if (clockDiff != null) {
                        appendClockComment(sb, clockDiff);
                    } else {
                        appendEmtComments(sb, lbrkt);
                    }
                }

                // On the main line the number and separator go inside a comment span; inside
                // variations they are written as plain text before the move.
                private String prefixMoveNumber(int level, CharSequence line, String s) {
                    final StringBuilder sb = new StringBuilder();
                    if (level == 0) {
                        sb.append("<span class=\"comment\">");
                    }
                    sb.append(String.valueOf(copy.getCurrentMoveNumber()));
                    sb.append(line);
                    if (level == 0) {
                        sb.append("</span> ");
                    }
                    sb.append(s);
                    return sb.toString();
                }

                @Override
                public void visitMove(Move m, char[] nags,
                              String left,
                              String right,
                              int ply, int variation) {
                    int col;
                    if (m != null) {
                        col = copy.getBoard().getSideToMove();
                        // Main-line comments before a move go through appendComment only when they
                        // contain %clk; other comments are linkified and written as is.
                        if (left != null && variation == 0) {
                            if (left.contains("%clk")) {
                                appendComment(clearAnnotations, sb, TextUtils.htmlEncode(left), variation, col);
                            } else {
                                sb.append("<span class=\"comment\">");
                                sb.append(linkify(TextUtils.htmlEncode(left)));
                                sb.append("</span> ");
                            }
                        }
                        // Variation comments before a move are always encoded, never linkified.
                        // The first variation move after a main-line move closes the paragraph and
                        // opens an annotation paragraph.
                        if (variation > 0) {
                            if (inAnnotation) {
                                inAnnotation = false;
                                sb.append("</p>\n");
                                sb.append(' ');
                                sb.append("\n<p class=\"annotation\">");
                                if (left != null) {
                                    sb.append("<span class=\"textcomment\">");
                                    sb.append(TextUtils.htmlEncode(left));
                                    sb.append("</span> ");
                                }
                                sb.append(' ');
                            } else {
                                if (left != null) {
                                    sb.append("<span class=\"textcomment\">");
                                    sb.append(TextUtils.htmlEncode(left));
                                    sb.append("</span> ");
                                }
                            }
                        } else if (variation == 0 && !inAnnotation) {
                            sb.append("</p>\n");
                            sb.append(' ');
                            inAnnotation = true;
                            sb.append("<p class=\"maingame\">");
                        }
                        String move = wrapChessSpan(m.getNotation(format), format);
                        // col is the side to move after the move, so 0 marks a black move; it gets
                        // "N... " only after a variation boundary or when repeatMoveNumber is set,
                        // for example "12... e5" after a comment.
                        move = (!repeatMoveNumber && !variationStarted && !variationEnded || col != 0) ?
                                move : prefixMoveNumber(variation, "... ", move);
                        repeatMoveNumber = false;
                        // Side 1 to move means white just moved, so white moves always get "N. "
                        // before them.
                        if (col == 1) {
                            move = prefixMoveNumber(variation, ". ", move);
                        }
                        if (nags != null && nags.length > 0) {
                            for (int i = 0; i < nags.length; i++) {
                                // Each NAG becomes "$" plus its code (1 becomes "$1"), is mapped
                                // by FormatUtils.replaceCodes, and gets its own sym span.
                                String annot = "$" + ((int) nags[i]);
                                String annotDisplay = FormatUtils.replaceCodes(annot);
                                move += "<span class=\"sym\">";
                                move += annotDisplay;
                                move += "</span>";
                            }
                        }
                        // The ply after the move is both the "/gtm(...)" link target and the
                        // element name that buildHighlightScript looks up with getElementsByName.
                        final int index = copy.getPly();
                        sb.append(String.format("<a href=\"/gtm(%s)\" name = \"%s\">%s</a>",
                                index, index, move));
                        sb.append(' ');
                        // Comments after a move are linkified in both the main line and variations
                        // before going through appendComment.
                        if (right != null) {
                            appendComment(clearAnnotations, sb, linkify(TextUtils.htmlEncode(right)), variation, col);
                        }
                        // Cleared after every move, so only the first move after a variation start
                        // or end can get the "N..." prefix.
                        variationEnded = variationStarted = false;
                    }
                }

                @Override
                public void visitVariationStart(int level) {
                    // Nested variations open with " (", while level 0 only writes a line break.
                    variationStarted = true;
                    if (level > 0) {
                        sb.append(' ');
                        sb.append('(');
                    } else {
                        sb.append("<br>");
                    }
                }

                // The time span comes before the stripped text. Non-empty text sets
                // repeatMoveNumber, so a black move after it shows its number again.
                protected void appendComment(boolean clearAnnotations, StringBuilder sb, String left, int variation, int col) {
                    if (!clearAnnotations) {
                        appendTimeComment(sb, left, col);
                    }
                    String text = stripMarkers(left);
                    if (text.length() > 0) {
                        String commentClass = variation > 0 ? "<span class=\"textcomment\">" : "<span class=\"comment\">";
                        sb.append(commentClass);
                        sb.append(text);
                        sb.append(' ');
                        sb.append("</span> ");
                        repeatMoveNumber = true;
                    }
                }

                @Override
                public void visitVariationEnd(int level) {
                    // Dropping one trailing space makes the bracket close tightly, so "e4 e5 "
                    // becomes "e4 e5)".
                    int len = sb.length();
                    if ((len > 0) && (sb.charAt(len - 1) == ' ')) {
                        sb.deleteCharAt(len - 1);
                    }
                    variationEnded = true;
                    if (level > 0) {
                        sb.append(')');
                        sb.append(' ');
                    } else {
                        sb.append("<br>");
                    }
                }
            }, true);
            // Only result codes 0, 1 and 2 add the result string; the paragraph is closed in every
            // case.
            final int result = game.getResult();
            if (result == 0 || result == 2 || result == 1) {
                sb.append(game.getResultStr());
            }
            sb.append("</p>\n");
        }
        return sb.toString();
    }

    /**
     * Returns a javascript: URL that colors the first element named name, and remembers that name
     * for buildResetScript.
     */
    public StringBuilder buildHighlightScript(String name, String color) {
        StringBuilder script = new StringBuilder();
        // Only the first element with that name is styled. The background is a fixed literal, and
        // only the text color comes from the argument.
        script.append("javascript:")
                .append("(")
                .append("function() { ")
                .append(
                        "document.getElementsByName('")
                .append(name)
                .append("')")
                .append("[0].style.backgroundColor = '")
                .append("a62a2a")
                .append("'; ")
                .append(
                        "document.getElementsByName('")
                .append(name)
                .append("')")
                .append("[0].style.color = '")
                .append(color)
                .append("'; ")
                .append("})()");
        elementName = name;
        return script;
    }

    /**
     * clockTime is the formatted base time, or null when the tag gives none; increment is added as
     * seconds in formatClockDiff.
     */
    public static class ClockInfo {
        public String clockTime;
        public int increment;

        public ClockInfo(String clock, int increment) {
            this.clockTime = clock;
            this.increment = increment;
        }

        @Override
        public String toString() {
            return "ClockInfo{" +
                    "clockHHMMSS='" + clockTime + '\'' +
                    ", increment=" + increment +
                    '}';
        }
    }


    /**
     * Returns null for a blank tag, "-", "?", or a non-numeric part. "300+2" gives increment 2 and
     * formatDuration(300), and "+5" gives a null clock with increment 5. "40/7200" has no '+' and
     * is not an integer, so it gives a non-null ClockInfo with a null clock and increment 0.
     */
    public static ClockInfo parseClockInfo(String timeControl) {
        if (AppUtils.isBlank(timeControl) || !isValidTime(timeControl)) {
            return null;
        }
        String clock = null;
        int increment = 0;
        try {
            int plusIndex = timeControl.indexOf('+');
            boolean incrementPresent = plusIndex > -1;
            if (incrementPresent) {
                increment = Integer.parseInt(timeControl.substring(plusIndex + 1));
                final String clockDuration = timeControl.substring(0, plusIndex);
                if (!AppUtils.isBlank(clockDuration)) {
                    clock = FormatUtils.formatDuration(Integer.parseInt(clockDuration));
                }
            } else {
                clock = isInteger(timeControl) ? FormatUtils.formatDuration(Integer.parseInt(timeControl)) : null;
            }
        } catch (NumberFormatException ex) {
            return null;
        }
        return new ClockInfo(clock, increment);
    }

    private static boolean isInteger(String text) {
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException ex) {
            return false;
        }
    }

    /**
     * Only the exact strings "-" and "?" are rejected; any other text goes on to the number
     * parsing.
     */
    private static boolean isValidTime(String timeControl) {
        return !"-".equals(timeControl) && !"?".equals(timeControl);
    }

    /**
     * Adds a literal 's' and a space after the value inside the clkcomment span, so callers pass
     * only the formatted time.
     */
    public void appendClockComment(StringBuilder sb, String clockDiff) {
        sb.append("<span class=\"clkcomment\">");
        sb.append(clockDiff);
        sb.append('s');
        sb.append(' ');
        sb.append("</span>");
    }

    /**
     * Only %emt tokens with exactly one value after a single space are shown, each formatted by
     * parseDuration; if that value is not a number, an empty duration still gets its span and 's'.
     */
    public void appendEmtComments(StringBuilder sb, List<String> lbrkt) {
        if (lbrkt != null && lbrkt.size() > 0) {
            // Only %emt markers are shown here
            for (String marker : lbrkt) {
                if (!TextUtils.isEmpty(marker) && marker.startsWith("%emt")) {
                    String[] values = marker.split(" ");
                    if (values.length == 2) {
                        appendClockComment(sb, parseDuration(values[1]));
                    }
                }
            }
        }
    }

    /**
     * Resets the element remembered by the last highlight to a transparent background and the
     * given text color; elementName is kept, so repeated calls reset the same element.
     */
    public StringBuilder buildResetScript(String color) {
        StringBuilder script = new StringBuilder();
        if (elementName != null) {
            script.append("javascript:")
                    .append("(")
                    .append("function() { ")
                    .append(
                            "document.getElementsByName('")
                    .append(elementName)
                    .append("')")
                    .append("[0].style.backgroundColor = 'transparent'; ")
                    .append(
                            "document.getElementsByName('")
                    .append(elementName)
                    .append("')")
                    .append("[0].style.color = '")
                    .append(color)
                    .append("'; ")
                    .append("})()");
        }
        return script;
    }
}
