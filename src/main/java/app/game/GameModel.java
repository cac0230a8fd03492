/*
 * Holds what several Game cursors share: the tags, the root of the move tree and the start
 * comment. order numbers the nodes lazily in PGN order (each move, then the variations branching
 * off right after it) and caches the list until changed is called after an edit. A node's id is
 * its index in that list, which is the ply id Game reports.
 */
package app.game;

import app.move.Move;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tags and the tree of moves of a game; Game objects are cursors over one.
 */
public final class GameModel {

    /**
     * Insertion order is kept, so Game.getTagNames and PgnWriter give tags in the order first set.
     */
    final Map<String, String> tags = new LinkedHashMap<String, String>();
    final Node root = new Node(null, null);
    String startComment;
    /** Nodes in PGN order (root first), index = ply id; null when the tree changed since. */
    private List<Node> order;

    GameModel() {
    }

    void changed() {
        order = null;
    }

    List<Node> order() {
        if (order == null) {
            order = new ArrayList<Node>();
            order.add(root);
            if (!root.children.isEmpty()) {
                number(root.children.get(0));
            }
        }
        return order;
    }

    /**
     * Loops along a line and recurses only into variations, so the recursion depth follows the
     * nesting of variations, not the length of the game.
     */
    private void number(Node n) {
        while (n != null) {
            n.id = order.size();
            order.add(n);
            List<Node> siblings = n.parent.children;
            if (siblings.get(0) == n) {
                for (int i = 1; i < siblings.size(); i++) {
                    number(siblings.get(i));
                }
            }
            n = n.children.isEmpty() ? null : n.children.get(0);
        }
    }

    static final class Node {
        final Node parent;
        final Move move;
        final int depth;
        final List<Node> children = new ArrayList<Node>(1);
        char[] nags;
        String commentBefore, commentAfter;
        int id;

        Node(Node parent, Move move) {
            this.parent = parent;
            this.move = move;
            this.depth = parent == null ? 0 : parent.depth + 1;
        }

        /**
         * Climbs while each node is still in its parent's children list; a node cut out of the
         * tree, or lying below one, stops short of the root and counts as detached.
         */
        boolean attached(Node root) {
            Node n = this;
            while (n.parent != null && n.parent.children.contains(n)) {
                n = n.parent;
            }
            return n == root;
        }
    }
}
