/*
 * Checked exception for a move the board refuses; the char constructor names its squares, as in
 * "illegal move e2-e4".
 */
package app.move;

import app.Square;

public class IllegalMoveException extends Exception {

    public IllegalMoveException(char move) {
        super("illegal move " + Square.squareName(Move.fromSquare(move)) + "-" + Square.squareName(Move.toSquare(move)));
    }

    public IllegalMoveException(String message) {
        super(message);
    }
}
