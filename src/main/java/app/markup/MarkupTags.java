/*
 * Finds, strips and builds bracketed %clk, %cal and %emt tags in comment text. extractTags returns
 * the inner text of each bracketed span, which firstTagArg can scan for a clock or elapsed-time
 * argument; stripTags removes all three tag kinds, and wrapClockTag builds a %clk tag.
 */
package app.markup;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MarkupTags {

    /**
     * The lazy match ends each tag at the first closing bracket.
     */
    public static final Pattern calPattern = Pattern.compile("\\[%cal .*?]");
    private static final Pattern emtPattern = Pattern.compile("\\[%emt .*?]");
    public static final Pattern clkPattern = Pattern.compile("\\[%clk .*?]");

    // Returns the argument of the first %clk or %emt tag, or null if there is none.
    public static String firstTagArg(final List<String> tags) {

        if (tags != null) {

            for (String s : tags) {
                if (s.startsWith("%clk") || s.startsWith("%emt")) {
                    // For "%clk 0:05:00" this yields "0:05:00"; a tag with no space is skipped.
                    String[] parts = s.split(" ");
                    if (parts.length > 1) {
                        return parts[1];
                    }
                }
            }
        }
        return null;
    }

    public static List<String> extractTags(final String comment) {

        // For "[%clk 0:05:00] ok" this collects "%clk 0:05:00" without brackets; no brackets gives
        // an empty list.
        final Matcher matcher = Pattern.compile("\\[(.*?)\\]").matcher(comment);

        final List<String> tagList = new ArrayList<>();

        while (matcher.find()) {
            tagList.add(matcher.group(1));
        }

        return tagList;
    }

    public static String stripTags(String s) {

        Matcher matcher = clkPattern.matcher(s);

        while (matcher.find()) {
            // Each tag becomes one space, so neighbouring words stay apart.
            s = matcher.replaceAll(" ");
        }

        matcher = calPattern.matcher(s);

        while (matcher.find()) {
            s = matcher.replaceAll(" ");
        }

        matcher = emtPattern.matcher(s);

        while (matcher.find()) {
            s = matcher.replaceAll(" ");
        }

        // Trimming drops the spaces left where tags stood at either end.
        return s.trim();
    }

    public static String wrapClockTag(String s) {
        return "[%clk " + s + "]";
    }
}
