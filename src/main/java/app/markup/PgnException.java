/*
 * Unchecked failure PgnReader throws; its message starts with the file, line and game.
 */
package app.markup;

/**
 * A game in a PGN text that cannot be read (an illegal move, a bad FEN, a broken tag).
 */
public class PgnException extends RuntimeException {

    public PgnException(String message) {
        super(message);
    }
}
