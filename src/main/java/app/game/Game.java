/*
 * Keeps a cursor into a GameModel's move tree, with a board held in step with it. Navigation
 * (moveTo, goBack, selectVariation) replays or takes back moves on the board without recording
 * them. A move made through getBoard().makeMove reaches recorded through the GameBoard's moveMade
 * hook and becomes a child of the current node, or reuses an equal child that already exists.
 * Several Game objects may share one model, each with its own board and cursor. Tree edits call
 * model.changed, so the ply ids, numbered in the same order walk visits moves, are rebuilt on the
 * next getPly or gotoPly.
 */
package app.game;

import app.game.GameModel.Node;
import app.move.Move;
import app.position.Board;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

/**
 * A cursor over a game: its tags and its tree of moves (main line first, then variations). The
 * cursor's position is getBoard(); moves made on that board are recorded in the game.
 */
public class Game {

    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";

    /** The start position's FEN when the game has one (the FEN tag), else null. Set by PgnReader. */
    public String fen;
    /** The main line's moves as text ("1. e4 e5 2. Nf3"). Set by PgnReader. */
    public String moves;

    private final GameModel model;
    private final GameBoard board;
    /**
     * The node of the position on the board, the root before any move; the board always holds
     * exactly the moves on the path from the root to this node.
     */
    private Node current;
    /**
     * Nodes left by enterVariation, the most recent on top; reset clears them.
     */
    private final Deque<Node> variationExits = new ArrayDeque<Node>();
    private int index;
    private int startPlies; // half moves before the start position, counted from White's move 1

    public Game() {
        this(new GameModel());
    }

    /** A second cursor over the same tags and moves, at the start position. */
    public Game(GameModel model) {
        this.model = model;
        this.board = new GameBoard();
        // reset sets the board up from the model's FEN tag, so a second cursor over a shared model
        // starts from the same position.
        reset();
    }

    public GameModel getModel() {
        return model;
    }

    public Board getBoard() {
        return board;
    }

    /** Id of the current position: 0 at the start, then each move numbered in PGN order. */
    public int getPly() {
        // Calling order renumbers the tree when it has changed, so current.id is up to date when
        // it is read.
        model.order();
        return current.id;
    }

    public void gotoPly(int ply) {
        List<Node> order = model.order();
        // A ply outside the numbered nodes leaves the cursor where it is.
        if (ply >= 0 && ply < order.size()) {
            moveTo(order.get(ply));
        }
    }

    public void goToStart() {
        moveTo(model.root);
    }

    public void goToEnd() {
        // Follows first children only, so from inside a variation it stops at the end of that
        // variation, not at the end of the main line.
        while (goForward()) {
        }
    }

    public boolean goBack() {
        if (current.parent == null) {
            return false;
        }
        // The board steps back before current moves up, which keeps the two in step; at the root
        // nothing changes.
        board.back();
        current = current.parent;
        return true;
    }

    /** Forward along the main continuation. */
    public boolean goForward() {
        return selectVariation(0);
    }

    public boolean undoMove() {
        return goBack();
    }

    public boolean hasMoves() {
        return !model.root.children.isEmpty();
    }

    /** Number of the move that led to the current position (0 at the start of a game from move 1). */
    public int getCurrentMoveNumber() {
        // From move 1: after 1. e4 the depth is 1, floorDiv(0, 2) + 1 = 1; after 1... e5 it is
        // floorDiv(1, 2) + 1 = 1; at the start floorDiv(-1, 2) + 1 = 0. A FEN with Black to move
        // at move 10 gives startPlies 19, so Black's first move is floorDiv(19, 2) + 1 = 10.
        return Math.floorDiv(startPlies + current.depth - 1, 2) + 1;
    }

    public Move getLastMove() {
        return current.move;
    }

    public String getLastMoveText() {
        return current.move == null ? null : current.move.getNotation(1);
    }

    /** The moves that continue from the current position, encoded as chars, main line first. */
    public char[] getNextMoves() {
        char[] out = new char[current.children.size()];
        for (int i = 0; i < out.length; i++) {
            Move m = current.children.get(i).move;
            // Same layout as Move's chars: from in bits 0-5, to in bits 6-11, promotion from bit
            // 12.
            out[i] = (char) (m.getFromSquare() | m.getToSquare() << 6 | m.getPromotionPiece() << 12);
        }
        return out;
    }

    /** Goes forward along continuation i (0 the main one); false when there is none. */
    public boolean selectVariation(int i) {
        if (i < 0 || i >= current.children.size()) {
            return false;
        }
        current = current.children.get(i);
        // forward replays without calling moveMade, so stepping through the tree never adds nodes.
        board.forward(current.move);
        return true;
    }

    /** Goes back one move, so that the next move made starts a variation there. */
    public void enterVariation() {
        if (current.parent != null) {
            // The node left is saved so that exitVariation can return to it. Stepping back makes
            // the next move a new child of the parent, appended after the existing continuation as
            // a variation.
            variationExits.push(current);
            goBack();
        }
    }

    /** Returns to where the last enterVariation left the line. */
    public void exitVariation() {
        if (!variationExits.isEmpty()) {
            Node n = variationExits.pop();
            // A node cut off by deleteRemainingMoves since then no longer reaches the root, and
            // the cursor then stays where it is.
            if (n.attached(model.root)) {
                moveTo(n);
            }
        }
    }

    /** Removes the moves after the current position. */
    public void deleteRemainingMoves() {
        // The cursor and board stay put; changed drops the cached numbering because ids after this
        // node no longer exist.
        current.children.clear();
        model.changed();
    }

    /**
     * Visits the moves in PGN order, the cursor standing on each move as it is visited; each line
     * (the main line at level 0) is framed by visitVariationStart and visitVariationEnd. The cursor
     * is back where it was afterwards.
     */
    public void walk(GameVisitor visitor, boolean withVariations) {
        // walkLine moves the cursor onto each node, so a visitor can read getBoard and
        // getCurrentMoveNumber for the position after the move; the saved node puts the cursor
        // back.
        Node saved = current;
        if (!model.root.children.isEmpty()) {
            walkLine(model.root.children.get(0), 0, visitor, withVariations);
        }
        moveTo(saved);
    }

    private void walkLine(Node n, int level, GameVisitor visitor, boolean withVariations) {
        // Follows a line through first children. Right after visiting a node that is its parent's
        // first child, the node's siblings are walked as variations one level deeper, so "1. e4
        // (1. d4) e5" comes out in that order. A variation's own first move never triggers this,
        // because it is not a first child. GameModel.number uses the same order, so getPly matches
        // the ids here.
        visitor.visitVariationStart(level);
        while (n != null) {
            moveTo(n);
            visitor.visitMove(n.move, n.nags, n.commentBefore, n.commentAfter, getPly(), level);
            List<Node> siblings = n.parent.children;
            if (withVariations && siblings.get(0) == n) {
                for (int i = 1; i < siblings.size(); i++) {
                    walkLine(siblings.get(i), level + 1, visitor, true);
                }
            }
            n = n.children.isEmpty() ? null : n.children.get(0);
        }
        visitor.visitVariationEnd(level);
    }

    // ---- tags ----

    public String getTag(String name) {
        return model.tags.get(name);
    }

    /** Sets a tag (null removes it). A FEN tag set before any move sets the start position. */
    public void setTag(String name, String value) {
        if (value == null) {
            model.tags.remove(name);
        } else {
            model.tags.put(name, value);
        }
        // reset sets the board up from the new tag and puts the cursor back at the root; once
        // moves are recorded, the start position stays as it was. A malformed FEN throws
        // IllegalArgumentException from Board.load.
        if ("FEN".equals(name) && !hasMoves()) {
            reset();
        }
    }

    public String[] getTagNames() {
        return model.tags.keySet().toArray(new String[0]);
    }

    public String getWhite() {
        return getTag("White");
    }

    public String getBlack() {
        return getTag("Black");
    }

    public String getDate() {
        return getTag("Date");
    }

    public String getEvent() {
        return getTag("Event");
    }

    public String getSite() {
        return getTag("Site");
    }

    public String getRound() {
        return getTag("Round");
    }

    public String getEco() {
        return getTag("ECO");
    }

    /** 0 White won, 1 draw, 2 Black won, 3 not finished ("*"), -1 no result. */
    public int getResult() {
        String r = getTag("Result");
        if ("1-0".equals(r)) return 0;
        if ("1/2-1/2".equals(r)) return 1;
        if ("0-1".equals(r)) return 2;
        return "*".equals(r) ? 3 : -1;
    }

    /** The Result tag; "*" when there is none. */
    public String getResultStr() {
        String r = getTag("Result");
        return r == null ? "*" : r;
    }

    /** The EPD/record id, kept as the tag "Id". */
    public void setId(String id) {
        setTag("Id", id);
    }

    /** Zero-based number of the game in the file it was read from. */
    public int getIndex() {
        return index;
    }

    /** Set by PgnReader. */
    public void setIndex(int index) {
        this.index = index;
    }

    // ---- comments and annotations ----

    /** The comment before the first move. */
    public String getStartComment() {
        return model.startComment;
    }

    public void setStartComment(String comment) {
        model.startComment = comment;
    }

    /** Adds to the comment before the last move made (before the game at the start). */
    public void addCommentBefore(String comment) {
        if (current.parent == null) {
            model.startComment = join(model.startComment, comment);
        } else {
            current.commentBefore = join(current.commentBefore, comment);
        }
    }

    /** Adds to the comment after the last move made (before the game at the start). */
    public void addCommentAfter(String comment) {
        if (current.parent == null) {
            model.startComment = join(model.startComment, comment);
        } else {
            current.commentAfter = join(current.commentAfter, comment);
        }
    }

    /** Adds a numeric annotation glyph ($1 is 1) to the last move made. */
    public void addNag(char nag) {
        if (current.parent != null) {
            // Each call copies the array one element longer, so NAGs keep the order in which they
            // were added; at the root the NAG is dropped.
            char[] old = current.nags == null ? new char[0] : current.nags;
            char[] nags = Arrays.copyOf(old, old.length + 1);
            nags[old.length] = nag;
            current.nags = nags;
        }
    }

    private static String join(String a, String b) {
        // When either side is null the other is returned, so two nulls give null; two comments are
        // joined with one space.
        return a == null ? b : b == null ? a : a + " " + b;
    }

    // ---- cursor ----

    private void reset() {
        variationExits.clear();
        current = model.root;
        String fenTag = getTag("FEN");
        // Non-strict, so a position a real game cannot reach is still accepted; only a malformed
        // FEN throws.
        board.setUp(fenTag == null ? START_FEN : fenTag);
        // getFen always writes six fields, so f[5] exists even when the tag gave only the
        // placement; "... b - - 0 10" gives 2 * 9 + 1 = 19 plies.
        String[] f = board.getFen().split(" ");
        startPlies = 2 * (Integer.parseInt(f[5]) - 1) + ("b".equals(f[1]) ? 1 : 0);
    }

    private void moveTo(Node target) {
        // Goes from the current node to the target through their nearest common ancestor. It first
        // climbs until current is no deeper than the target, then collects the target's ancestors
        // up to the same depth, then climbs both together until they meet, and finally replays the
        // collected nodes starting nearest the root. From e4-e5-Nf3 to e4-c5: one step back to e5,
        // both climb to e4, then c5 is replayed.
        Node n = target;
        List<Node> down = new ArrayList<Node>();
        while (current.depth > n.depth) {
            goBack();
        }
        while (n.depth > current.depth) {
            down.add(n);
            n = n.parent;
        }
        while (n != current) {
            goBack();
            down.add(n);
            n = n.parent;
        }
        for (int i = down.size() - 1; i >= 0; i--) {
            current = down.get(i);
            board.forward(current.move);
        }
    }

    private void recorded(Move move) {
        // Runs after the board already holds the new move. A child with the same from, to and
        // promotion is reused: one back and one forward swap the fresh Move on the board for the
        // node's own, so the board's history and the tree share Move objects and the node keeps
        // its comments and NAGs.
        for (Node child : current.children) {
            Move m = child.move;
            if (m.getFromSquare() == move.getFromSquare() && m.getToSquare() == move.getToSquare()
                    && m.getPromotionPiece() == move.getPromotionPiece()) {
                board.back();
                board.forward(m);
                current = child;
                return;
            }
        }
        // Otherwise the move becomes the main continuation when there are no children, or else the
        // last variation.
        Node n = new Node(current, move);
        current.children.add(n);
        current = n;
        model.changed();
    }

    /** The game's position: moves made on it are recorded at the cursor. */
    private final class GameBoard extends Board {

        /**
         * Starts from the standard position, non-strict; the outer constructor's reset then sets
         * up the model's position.
         */
        GameBoard() {
            super(START_FEN, false);
        }

        void setUp(String fen) {
            load(fen, false);
        }

        void forward(Move move) {
            replay(move);
        }

        void back() {
            takeBack();
        }

        @Override
        protected void moveMade(Move move) {
            recorded(move);
        }
    }
}
