/*
 * Writes a GameModel as PGN through a fresh Game cursor, so other cursors over the model are left
 * alone. Tags are printed directly. The move text is built token by token in line and broken
 * before any token that would push it past WIDTH. A GameVisitor passed to Game.walk emits the move
 * numbers, comments, NAGs and parentheses, reading the cursor's board to tell which side just
 * moved.
 */
package app.markup;

import app.game.Game;
import app.game.GameModel;
import app.game.GameVisitor;
import app.move.Move;

import java.io.PrintWriter;
import java.io.Writer;
import java.util.Arrays;

/**
 * Writes games as PGN: the tags (the seven-tag roster first), then the moves with comments,
 * NAGs and variations, then the result. PgnReader reads the text back to the same game.
 */
public class PgnWriter {

    private static final String[] ROSTER = {"Event", "Site", "Date", "Round", "White", "Black", "Result"};
    private static final int WIDTH = 79;

    private final PrintWriter out;
    private final StringBuilder line = new StringBuilder();

    public PgnWriter(Writer writer) {
        out = new PrintWriter(writer);
    }

    public void write(GameModel model) {
        final Game game = new Game(model);
        for (String name : ROSTER) {
            // Result is always written, as "*" when the tag is absent; the other roster tags only
            // when they are set.
            if (game.getTag(name) != null || "Result".equals(name)) {
                writeTag(name, "Result".equals(name) ? game.getResultStr() : game.getTag(name));
            }
        }
        // The remaining tags follow in the order they were first set.
        for (String name : game.getTagNames()) {
            if (!Arrays.asList(ROSTER).contains(name)) {
                writeTag(name, game.getTag(name));
            }
        }
        out.print('\n');
        if (game.getStartComment() != null) {
            token("{" + game.getStartComment() + "}");
        }
        game.walk(new GameVisitor() {
            // True when a Black move needs its "N..." number: at the start of every line, after a
            // variation, and after a comment.
            private boolean needNumber = true;

            @Override
            public void visitMove(Move move, char[] nags, String commentBefore, String commentAfter, int ply, int level) {
                // The cursor stands after the move, so Black to move means White just moved.
                boolean white = game.getBoard().getSideToMove() == 1;
                int number = game.getCurrentMoveNumber();
                // Gives "1. e4 {good} 1... e5" and "1. e4 (1. d4) 1... e5", while a plain "1. e4
                // e5" has no number before e5.
                if (white || needNumber || commentBefore != null) {
                    token(number + (white ? "." : "..."));
                }
                if (commentBefore != null) {
                    token("{" + commentBefore + "}");
                }
                token(move.getNotation(1));
                if (nags != null) {
                    for (char nag : nags) {
                        // Every annotation is written as $n, including those read from ! and ?
                        // suffixes.
                        token("$" + (int) nag);
                    }
                }
                needNumber = commentAfter != null;
                if (commentAfter != null) {
                    token("{" + commentAfter + "}");
                }
            }

            @Override
            public void visitVariationStart(int level) {
                if (level > 0) {
                    token("(");
                }
                needNumber = true;
            }

            @Override
            public void visitVariationEnd(int level) {
                if (level > 0) {
                    token(")");
                }
                needNumber = true;
            }
        }, true);
        token(game.getResultStr());
        out.print(line);
        out.print("\n\n");
        line.setLength(0);
        out.flush();
    }

    private void writeTag(String name, String value) {
        // Backslashes are doubled before quotes are escaped; in the other order the backslash
        // added before each quote would be doubled as well.
        out.print("[" + name + " \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"]\n");
    }

    private void token(String token) {
        // No space goes after '(' or before ')', giving "(1. d4)". A token that would make the
        // line longer than WIDTH starts a new line, but a glued token never moves to a new line
        // and an overlong token stays alone on its line.
        boolean glued = line.length() > 0 && (line.charAt(line.length() - 1) == '(' || token.equals(")"));
        if (line.length() > 0 && !glued) {
            if (line.length() + 1 + token.length() > WIDTH) {
                out.print(line);
                out.print('\n');
                line.setLength(0);
            } else {
                line.append(' ');
            }
        }
        line.append(token);
    }
}
