/*
 * Stores a position as 64 signed ints (positive for White, negative for Black, the magnitude being
 * the piece type) plus the side to move, castling bits, en passant square and counters. Moves are
 * Move chars: pseudoMoves generates them by the pieces' rules, and legalPseudo drops any that
 * leave the mover's king attacked by applying and undoing each one. makeMove checks a move, names
 * it in SAN, plays it and then calls the moveMade hook. Every played move leaves a packed undo
 * record so takeBack restores the position exactly, and getId hashes the position with fixed
 * random Zobrist keys.
 */
package app.position;

import app.Square;
import app.move.IllegalMoveException;
import app.move.Move;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

/**
 * A chess position: pieces, side to move, castling rights, en passant square and move counters,
 * plus the moves made on it so far (so they can be taken back).
 */
public class Board {

    private static final String START_FEN = "rnbqkbnr/pppppppp/8/8/8/8/PPPPPPPP/RNBQKBNR w KQkq - 0 1";
    // piece types; white pieces are stored positive, black ones negative
    private static final int P = 1, N = 2, B = 3, R = 4, Q = 5, K = 6;
    /**
     * A letter's index is the piece type, from P 1 to K 6; load reads types from it, while getFen
     * and sanOf read letters.
     */
    private static final String LETTERS = " PNBRQK";
    /**
     * File and rank steps; sliding pieces repeat a step until they are blocked.
     */
    private static final int[][] KNIGHT = {{1, 2}, {2, 1}, {2, -1}, {1, -2}, {-1, -2}, {-2, -1}, {-2, 1}, {-1, 2}};
    private static final int[][] KING = {{1, 0}, {1, 1}, {0, 1}, {-1, 1}, {-1, 0}, {-1, -1}, {0, -1}, {1, -1}};
    private static final int[][] DIAG = {{1, 1}, {-1, 1}, {-1, -1}, {1, -1}};
    private static final int[][] LINE = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};

    /**
     * Keys: 13 piece values (-6..6) times 64 squares, then one for Black to move, 16 for the
     * castling-rights sets and 8 for en passant files.
     */
    private static final long[] ZOBRIST = new long[13 * 64 + 1 + 16 + 8];
    private static final long START_ID;
    /**
     * The id of the start position. GamesBrowserAdapter treats this value as "the start position,
     * no board filter", so ids are offset to give the start position exactly this value.
     */
    private static final long START_POSITION_ID = 6186144174769381545L;

    static {
        // A fixed seed gives the same keys on every run, so ids stay comparable between runs.
        Random random = new Random(20240501L);
        for (int i = 0; i < ZOBRIST.length; i++) {
            ZOBRIST[i] = random.nextLong();
        }
        // Needs ZOBRIST filled first; the start position's raw hash is kept so that getId can
        // shift every id by it.
        START_ID = new Board(START_FEN).zobrist();
    }

    private final int[] squares = new int[64];
    private final int[] kings = new int[2]; // last known king squares, checked before use
    private int side;
    private int castling; // 1 white short, 2 white long, 4 black short, 8 black long
    /**
     * Square a pawn passed over on the last double step, or -1.
     */
    private int ep = -1;
    /**
     * Plies since the last pawn move or capture; 100 means the fifty-move draw.
     */
    private int halfmoves;
    private int fullmoves = 1;
    private final List<Move> moves = new ArrayList<Move>();
    /**
     * undo[i] holds the record of moves.get(i); the array doubles when it is full.
     */
    private long[] undo = new long[16];

    public Board(String fen) {
        this(fen, true);
    }

    /**
     * @param strict when true, a position that cannot arise in a game (not one king each, pawns on
     *               the first or last rank, the side not to move in check) is refused
     * @throws IllegalArgumentException for a malformed or (when strict) impossible position
     */
    public Board(String fen, boolean strict) {
        load(fen, strict);
    }

    /** Sets up the position of a FEN (only the placement field is required) and forgets the moves made. */
    protected void load(String fen, boolean strict) {
        if (fen == null) {
            throw new IllegalArgumentException("no FEN");
        }
        // Fields are split on any white space; only f[0] must exist, and missing fields take the
        // defaults below.
        String[] f = fen.trim().split("\\s+");
        Arrays.fill(squares, 0);
        int rank = 7, file = 0;
        // Ranks run from 8 down to 1 and files from a to h: a digit skips squares and a letter
        // fills one. A '/' before a rank is full, a ninth rank, an unknown letter or an overfull
        // rank all throw.
        for (char c : f[0].toCharArray()) {
            if (c == '/') {
                if (file != 8 || rank == 0) {
                    throw new IllegalArgumentException("bad FEN " + fen);
                }
                rank--;
                file = 0;
            } else if (c >= '1' && c <= '8') {
                file += c - '0';
            } else {
                int type = LETTERS.indexOf(Character.toUpperCase(c));
                if (type < 1 || file > 7) {
                    throw new IllegalArgumentException("bad FEN " + fen);
                }
                squares[rank * 8 + file++] = Character.isUpperCase(c) ? type : -type;
            }
            if (file > 8) {
                throw new IllegalArgumentException("bad FEN " + fen);
            }
        }
        if (rank != 0 || file != 8) {
            throw new IllegalArgumentException("bad FEN " + fen);
        }
        // Anything other than "b" means White to move.
        side = f.length > 1 && f[1].equals("b") ? 1 : 0;
        castling = 0;
        if (f.length > 2) {
            for (char c : f[2].toCharArray()) {
                // Bit i comes from the i-th letter of "KQkq"; other characters, "-" included, add
                // nothing.
                int bit = "KQkq".indexOf(c);
                if (bit >= 0) {
                    castling |= 1 << bit;
                }
            }
        }
        // rights whose king or rook is not at home are dropped
        if (squares[4] != K) castling &= ~3;
        if (squares[7] != R) castling &= ~1;
        if (squares[0] != R) castling &= ~2;
        if (squares[60] != -K) castling &= ~12;
        if (squares[63] != -R) castling &= ~4;
        if (squares[56] != -R) castling &= ~8;
        ep = -1;
        // Only a square on ranks 3 to 6 (16 to 47) is kept, so "e3" gives 4 + 8 * 2 = 20; anything
        // else means no en passant square.
        if (f.length > 3 && f[3].length() == 2) {
            int sq = (f[3].charAt(0) - 'a') + 8 * (f[3].charAt(1) - '1');
            if (sq >= 16 && sq < 48) {
                ep = sq;
            }
        }
        try {
            halfmoves = f.length > 4 ? Integer.parseInt(f[4]) : 0;
            // A full move number below 1 is raised to 1.
            fullmoves = f.length > 5 ? Math.max(1, Integer.parseInt(f[5])) : 1;
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("bad FEN " + fen);
        }
        // The history belongs to the old position, so it is dropped; undo slots are overwritten as
        // new moves are made.
        moves.clear();
        if (strict) {
            int white = 0, black = 0;
            for (int i = 0; i < 64; i++) {
                if (squares[i] == K) white++;
                if (squares[i] == -K) black++;
                if (Math.abs(squares[i]) == P && (i < 8 || i >= 56)) {
                    throw new IllegalArgumentException("pawn on first or last rank: " + fen);
                }
            }
            // Only the side to move may be in check: with Black to move, White's king must be
            // safe.
            if (white != 1 || black != 1 || inCheck(1 - side)) {
                throw new IllegalArgumentException("impossible position " + fen);
            }
        }
    }

    public String getFen() {
        StringBuilder sb = new StringBuilder();
        // Placement is written from rank 8 down, with runs of empty squares as digits; the result
        // always has six fields.
        for (int rank = 7; rank >= 0; rank--) {
            int empty = 0;
            for (int file = 0; file < 8; file++) {
                int p = squares[rank * 8 + file];
                if (p == 0) {
                    empty++;
                    continue;
                }
                if (empty > 0) sb.append(empty);
                empty = 0;
                char c = LETTERS.charAt(Math.abs(p));
                sb.append(p > 0 ? c : Character.toLowerCase(c));
            }
            if (empty > 0) sb.append(empty);
            if (rank > 0) sb.append('/');
        }
        sb.append(side == 0 ? " w " : " b ");
        if (castling == 0) sb.append('-');
        for (int i = 0; i < 4; i++) {
            if ((castling & (1 << i)) != 0) sb.append("KQkq".charAt(i));
        }
        sb.append(' ').append(ep < 0 ? "-" : Square.squareName(ep));
        sb.append(' ').append(halfmoves).append(' ').append(fullmoves);
        return sb.toString();
    }

    /** 0 white, 1 black. */
    public int getSideToMove() {
        return side;
    }

    /** The legal moves, encoded as chars (see Move); a promotion comes once per piece, queen first. */
    public char[] getLegalMoves() {
        List<Integer> list = legalMoves();
        char[] out = new char[list.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = (char) (int) list.get(i);
        }
        return out;
    }

    /**
     * The legal move from one square to another, promoting to piece 4 queen, 3 rook, 2 bishop or
     * 1 knight (0 for no promotion); a char that is no move (Move.isValid false) when there is none.
     */
    public char getLegalMove(int from, int to, int promotion) {
        // A promotion given for a move that does not promote, or left out for one that does, makes
        // a code that is never generated, so 0 is returned.
        char c = encode(from, to, promotion);
        return isLegal(c) ? c : 0;
    }

    public void makeMove(char move) throws IllegalMoveException {
        if (!isLegal(move)) {
            throw new IllegalMoveException(move);
        }
        // SAN is worked out before the move is played, since capture detection and disambiguation
        // need the position before it.
        String san = sanOf(move);
        push(move);
        // After push, side is the opponent's; a check with no legal reply is mate.
        if (inCheck(side)) {
            san += hasLegalMove() ? "+" : "#";
        }
        Move m = new Move(move, san);
        moves.add(m);
        // Called last, so an override already sees the move in moves.
        moveMade(m);
    }

    public void makeMove(Move move) throws IllegalMoveException {
        // The Move's SAN is ignored; only its squares and promotion piece are used.
        makeMove(encode(move.getFromSquare(), move.getToSquare(), move.getPromotionPiece()));
    }

    /** Makes a move given in standard algebraic notation ("Nbd7", "exd6", "e8=Q+", "O-O"). */
    public void makeMove(String san) throws IllegalMoveException {
        char move = parseSan(san);
        if (!Move.isValid(move)) {
            throw new IllegalMoveException("illegal or ambiguous move " + san + " in " + getFen());
        }
        makeMove(move);
    }

    /** True when the side to move is mated. */
    public boolean isGameOver() {
        return inCheck(side) && !hasLegalMove();
    }

    /** Stalemate, the fifty-move rule, or too little material left to mate. */
    public boolean isDraw() {
        if (halfmoves >= 100 || (!inCheck(side) && !hasLegalMove())) {
            return true;
        }
        // Insufficient material: with no pawn, rook or queen left, at most one knight or bishop in
        // all; two minor pieces, even one on each side, is not counted as a draw here.
        int minors = 0;
        for (int p : squares) {
            int t = Math.abs(p);
            if (t == P || t == R || t == Q) return false;
            if (t == N || t == B) minors++;
        }
        return minors <= 1;
    }

    /** The last move made on this board, or null. */
    public Move getLastMove() {
        return moves.isEmpty() ? null : moves.get(moves.size() - 1);
    }

    /**
     * A 64-bit hash of the position (pieces, side to move, castling rights, and the en passant
     * file when a capture there is possible); the same position always gives the same id.
     */
    public long getId() {
        // The start position's hash XOR START_ID is zero, so the start position gets exactly
        // START_POSITION_ID; every other position is shifted by the same constant, so distinct
        // hashes stay distinct.
        return zobrist() ^ START_ID ^ START_POSITION_ID;
    }

    @Override
    public int hashCode() {
        long id = getId();
        // Folds the high half of the id into the low half.
        return (int) (id ^ (id >>> 32));
    }

    /** Called after a move has been made through makeMove. */
    protected void moveMade(Move move) {
    }

    /** Makes again a move that was legal here, without calling moveMade. */
    protected void replay(Move move) {
        // No legality check and no SAN work: the stored Move is reused as it is.
        push(encode(move.getFromSquare(), move.getToSquare(), move.getPromotionPiece()));
        moves.add(move);
    }

    /** Takes back the last move made or replayed. */
    protected void takeBack() {
        if (!moves.isEmpty()) {
            Move m = moves.remove(moves.size() - 1);
            // After the removal, moves.size() is the index push stored this move's undo record at.
            pop(encode(m.getFromSquare(), m.getToSquare(), m.getPromotionPiece()), undo[moves.size()]);
        }
    }

    private static char encode(int from, int to, int promotion) {
        return (char) (from | (to << 6) | (promotion << 12));
    }

    private long zobrist() {
        long z = 0;
        for (int i = 0; i < 64; i++) {
            // Index (piece + 6) * 64 + square: a black king (-6) on e8 (60) uses key 60, and a
            // white pawn on e2 uses 7 * 64 + 12.
            if (squares[i] != 0) z ^= ZOBRIST[(squares[i] + 6) * 64 + i];
        }
        if (side == 1) z ^= ZOBRIST[13 * 64];
        // One key per castling set 0..15, so the rights are hashed as a whole.
        z ^= ZOBRIST[13 * 64 + 1 + castling];
        if (ep >= 0) {
            int pawn = side == 0 ? P : -P;
            int from = ep + (side == 0 ? -8 : 8);
            // The en passant file is hashed only when a pawn of the side to move stands beside the
            // passed pawn, so a position with an unusable en passant square gets the same id as
            // without it; edge files have one neighbour to check.
            if ((ep % 8 > 0 && squares[from - 1] == pawn) || (ep % 8 < 7 && squares[from + 1] == pawn)) {
                z ^= ZOBRIST[13 * 64 + 17 + ep % 8];
            }
        }
        return z;
    }

    // ---- making and taking back moves ----

    /** Plays a move and records what is needed to take it back in undo[moves.size()]. */
    private void push(char move) {
        if (moves.size() >= undo.length) {
            undo = Arrays.copyOf(undo, undo.length * 2);
        }
        // The slot index is moves.size() before the move is added; makeMove and replay add it
        // after push, which keeps undo[i] paired with moves.get(i).
        undo[moves.size()] = apply(move);
    }

    private long apply(char move) {
        int from = Move.fromSquare(move), to = Move.toSquare(move), promotion = move >> 12;
        int piece = squares[from], type = Math.abs(piece), captured = squares[to];
        // Packs the state pop cannot recompute: bits 0-3 hold captured + 8 (2..14), bits 4-7
        // castling, bits 8-15 ep + 1 (0..64) and bits 16 up halfmoves. Taking a black knight (-2)
        // with castling 15, no en passant square and halfmoves 3 gives 6 | 240 | 0 | 3 << 16.
        long record = (captured + 8) | (castling << 4) | ((ep + 1L) << 8) | ((long) halfmoves << 16);
        // An en passant capture lands on an empty square with the victim behind it; captured is
        // set only so that the halfmove clock resets.
        if (type == P && to == ep) {
            int victim = to + (side == 0 ? -8 : 8);
            squares[victim] = 0;
            captured = 1;
        }
        halfmoves = (type == P || captured != 0) ? 0 : halfmoves + 1;
        // Promotion piece p becomes type p + 1 in the mover's colour: 4 (queen) gives 5 Q and 1
        // (knight) gives 2 N.
        squares[to] = promotion != 0 ? (promotion + 1) * Integer.signum(piece) : piece;
        squares[from] = 0;
        // A king moving two files is castling: the rook jumps from from + 3 to from + 1 (h to f)
        // or from from - 4 to from - 1 (a to d).
        if (type == K && Math.abs(to - from) == 2) {
            int rookFrom = to > from ? from + 3 : from - 4, rookTo = to > from ? from + 1 : from - 1;
            squares[rookTo] = squares[rookFrom];
            squares[rookFrom] = 0;
        }
        // A double step leaves the square between from and to: e2 (12) to e4 (28) gives 20, e3.
        ep = (type == P && Math.abs(to - from) == 16) ? (from + to) / 2 : -1;
        // Moving from or onto a king or rook home square clears the rights that depend on it,
        // which covers a rook being captured at home.
        castling &= rightsKept(from) & rightsKept(to);
        // The full move number grows after Black's move.
        if (side == 1) fullmoves++;
        side ^= 1;
        return record;
    }

    private void pop(char move, long record) {
        int from = Move.fromSquare(move), to = Move.toSquare(move), promotion = move >> 12;
        // Side is flipped back first, so it is the mover again for the checks below.
        side ^= 1;
        if (side == 1) fullmoves--;
        castling = (int) (record >> 4) & 15;
        ep = (int) ((record >> 8) & 255) - 1;
        halfmoves = (int) (record >> 16);
        int piece = squares[to];
        // A promoted piece goes back as a pawn of its colour.
        squares[from] = promotion != 0 ? Integer.signum(piece) * P : piece;
        // Restores the captured piece, or 0 when the record holds 8.
        squares[to] = (int) (record & 15) - 8;
        int type = Math.abs(squares[from]);
        // ep was just restored, so a pawn that arrived on it captured en passant; the taken pawn
        // of the other colour goes back behind that square.
        if (type == P && to == ep) {
            squares[to + (side == 0 ? -8 : 8)] = side == 0 ? -P : P;
        }
        if (type == K && Math.abs(to - from) == 2) {
            int rookFrom = to > from ? from + 3 : from - 4, rookTo = to > from ? from + 1 : from - 1;
            squares[rookFrom] = squares[rookTo];
            squares[rookTo] = 0;
        }
    }

    private static int rightsKept(int square) {
        switch (square) {
            // Each case returns a mask clearing the rights tied to that square: e1 both White
            // rights, a1 the long one and h1 the short one, and the same for Black on rank 8.
            case 4: return ~3;
            case 0: return ~2;
            case 7: return ~1;
            case 60: return ~12;
            case 56: return ~8;
            case 63: return ~4;
            default: return ~0;
        }
    }

    // ---- move generation ----

    private boolean inCheck(int who) {
        int king = who == 0 ? K : -K;
        // The cached square is used only while it still holds the king; otherwise the board is
        // scanned. A side with no king is never in check, which non-strict positions allow.
        if (squares[kings[who]] != king) {
            kings[who] = -1;
            for (int i = 0; i < 64 && kings[who] < 0; i++) {
                if (squares[i] == king) kings[who] = i;
            }
            if (kings[who] < 0) {
                kings[who] = 0;
                return false;
            }
        }
        return attacked(kings[who], 1 - who);
    }

    private boolean isLegal(char move) {
        // Membership in pseudoMoves rejects any code the rules do not produce, such as a piece of
        // the wrong side or a promotion that is not generated, before king safety is tested.
        return Move.isValid(move) && pseudoMoves().contains((int) move) && legalPseudo(move);
    }

    /** Whether a pseudo-legal move leaves the mover's king safe. */
    private boolean legalPseudo(int move) {
        int mover = side;
        // Works on the squares directly and undoes through the record; moves and undo are
        // untouched, so this can run inside sanOf or parseSan.
        long record = apply((char) move);
        boolean legal = !inCheck(mover);
        pop((char) move, record);
        return legal;
    }

    private boolean hasLegalMove() {
        for (int m : pseudoMoves()) {
            if (legalPseudo(m)) return true;
        }
        return false;
    }

    private boolean attacked(int sq, int by) {
        int sign = by == 0 ? 1 : -1;
        int file = sq % 8, rank = sq / 8;
        int pr = rank - sign; // a pawn of `by` attacking sq stands one rank behind it
        for (int df = -1; df <= 1; df += 2) {
            if (on(file + df, pr) && squares[pr * 8 + file + df] == sign * P) return true;
        }
        // For the non-sliding pieces p2 is 0, which never matches, because hits compares only
        // occupied squares.
        if (hits(file, rank, KNIGHT, false, sign * N, 0) || hits(file, rank, KING, false, sign * K, 0)) return true;
        return hits(file, rank, DIAG, true, sign * B, sign * Q) || hits(file, rank, LINE, true, sign * R, sign * Q);
    }

    private boolean hits(int file, int rank, int[][] dirs, boolean slide, int p1, int p2) {
        for (int[] d : dirs) {
            int f = file + d[0], r = rank + d[1];
            while (on(f, r)) {
                int p = squares[r * 8 + f];
                // The first piece met in a direction decides: an attacker of the given kind
                // returns true, and any other piece blocks.
                if (p != 0) {
                    if (p == p1 || p == p2) return true;
                    break;
                }
                if (!slide) break;
                f += d[0];
                r += d[1];
            }
        }
        return false;
    }

    private static boolean on(int file, int rank) {
        return file >= 0 && file < 8 && rank >= 0 && rank < 8;
    }

    private List<Integer> legalMoves() {
        List<Integer> legal = new ArrayList<Integer>();
        for (int m : pseudoMoves()) {
            if (legalPseudo(m)) legal.add(m);
        }
        return legal;
    }

    /** Moves that follow the pieces' rules but may leave the king in check (castling is checked fully). */
    private List<Integer> pseudoMoves() {
        List<Integer> pseudo = new ArrayList<Integer>();
        int sign = side == 0 ? 1 : -1;
        for (int from = 0; from < 64; from++) {
            int p = squares[from] * sign;
            // Multiplying by sign turns the mover's pieces positive, so p is the piece type and
            // the opponent's pieces are skipped.
            if (p <= 0) continue;
            int file = from % 8, rank = from / 8;
            switch (p) {
                case P:
                    int r1 = rank + sign;
                    if (on(file, r1) && squares[r1 * 8 + file] == 0) {
                        addPawn(pseudo, from, r1 * 8 + file);
                        int r2 = rank + 2 * sign;
                        // The double step is tried only after the single-step square was found
                        // empty.
                        if (rank == (side == 0 ? 1 : 6) && squares[r2 * 8 + file] == 0) pseudo.add(from | (r2 * 8 + file) << 6);
                    }
                    for (int df = -1; df <= 1; df += 2) {
                        if (!on(file + df, r1)) continue;
                        int to = r1 * 8 + file + df;
                        // ep is -1 when there is none, so it matches no square.
                        if (squares[to] * sign < 0 || to == ep) addPawn(pseudo, from, to);
                    }
                    break;
                case N: steps(pseudo, from, KNIGHT, false, sign); break;
                case B: steps(pseudo, from, DIAG, true, sign); break;
                case R: steps(pseudo, from, LINE, true, sign); break;
                case Q: steps(pseudo, from, DIAG, true, sign); steps(pseudo, from, LINE, true, sign); break;
                case K:
                    steps(pseudo, from, KING, false, sign);
                    int home = side == 0 ? 4 : 60, rights = side == 0 ? castling : castling >> 2;
                    // Castling needs the king at home and not in check, the squares between king
                    // and rook empty, and the square the king passes over unattacked; the
                    // destination square is left to legalPseudo like any other move. Long castling
                    // also needs the b-file square empty, but that square is not tested for
                    // attack.
                    if (from == home && !attacked(home, 1 - side)) {
                        if ((rights & 1) != 0 && squares[home + 1] == 0 && squares[home + 2] == 0
                                && !attacked(home + 1, 1 - side)) pseudo.add(home | (home + 2) << 6);
                        if ((rights & 2) != 0 && squares[home - 1] == 0 && squares[home - 2] == 0 && squares[home - 3] == 0
                                && !attacked(home - 1, 1 - side)) pseudo.add(home | (home - 2) << 6);
                    }
                    break;
            }
        }
        return pseudo;
    }

    private static void addPawn(List<Integer> list, int from, int to) {
        if (to < 8 || to >= 56) {
            // One code per piece, queen first, as getLegalMoves documents.
            for (int promotion = 4; promotion >= 1; promotion--) list.add(from | to << 6 | promotion << 12);
        } else {
            list.add(from | to << 6);
        }
    }

    private void steps(List<Integer> list, int from, int[][] dirs, boolean slide, int sign) {
        for (int[] d : dirs) {
            int f = from % 8 + d[0], r = from / 8 + d[1];
            while (on(f, r)) {
                int p = squares[r * 8 + f] * sign;
                // An own piece blocks; an enemy piece is added as a capture and then blocks; a
                // non-sliding piece takes only one step.
                if (p > 0) break;
                list.add(from | (r * 8 + f) << 6);
                if (p < 0 || !slide) break;
                f += d[0];
                r += d[1];
            }
        }
    }

    // ---- standard algebraic notation ----

    /** SAN of a legal move, without check sign. */
    private String sanOf(char move) {
        int from = Move.fromSquare(move), to = Move.toSquare(move), promotion = move >> 12;
        int type = Math.abs(squares[from]);
        // A pawn moving onto the en passant square captures even though that square is empty.
        boolean capture = squares[to] != 0 || (type == P && to == ep);
        if (type == K && Math.abs(to - from) == 2) {
            return to > from ? "O-O" : "O-O-O";
        }
        StringBuilder sb = new StringBuilder();
        if (type == P) {
            if (capture) sb.append((char) ('a' + from % 8)).append('x');
            sb.append(Square.squareName(to));
            // Promotion codes 1 to 4 index " NBRQ", so 4 gives "=Q".
            if (promotion != 0) sb.append('=').append(" NBRQ".charAt(promotion));
            return sb.toString();
        }
        sb.append(LETTERS.charAt(type));
        // Disambiguation looks for other legal moves of the same piece type to the same square. It
        // adds the file alone when none of them shares the file, else the rank when none shares
        // the rank, else the whole square; knights on b1 and f1 that can both reach d2 give
        // "Nbd2".
        boolean clash = false, sameFile = false, sameRank = false;
        for (int m : pseudoMoves()) {
            int f = Move.fromSquare((char) m);
            if (f != from && Move.toSquare((char) m) == to && Math.abs(squares[f]) == type && legalPseudo(m)) {
                clash = true;
                sameFile |= f % 8 == from % 8;
                sameRank |= f / 8 == from / 8;
            }
        }
        if (clash) {
            if (!sameFile) sb.append((char) ('a' + from % 8));
            else if (!sameRank) sb.append((char) ('1' + from / 8));
            else sb.append(Square.squareName(from));
        }
        if (capture) sb.append('x');
        return sb.append(Square.squareName(to)).toString();
    }

    /** The legal move a SAN names, or a char that is no move when it names none or several. */
    private char parseSan(String san) {
        // Trailing check, mate and annotation signs are ignored.
        String s = san.trim().replaceAll("[+#!?]+$", "");
        // Accepts the letter O, the digit zero or a lower-case o; two groups mean short castling
        // (e1 to g1 or e8 to g8), three mean long.
        if (s.matches("[O0o]-[O0o](-[O0o])?")) {
            int home = side == 0 ? 4 : 60, to = s.length() > 3 ? home - 2 : home + 2;
            return Math.abs(squares[home]) == K && isLegal(encode(home, to, 0)) ? encode(home, to, 0) : 0;
        }
        int promotion = 0;
        int eq = s.indexOf('=');
        // Promotion comes from "=Q" or from a piece letter right after the rank digit, as in
        // "e8Q"; an unknown letter after '=' gives -1 and so no move.
        if (eq >= 0 && eq + 1 < s.length()) {
            promotion = " NBRQ".indexOf(Character.toUpperCase(s.charAt(eq + 1)));
            s = s.substring(0, eq);
        } else if (s.length() > 2 && "NBRQ".indexOf(s.charAt(s.length() - 1)) >= 0
                && Character.isDigit(s.charAt(s.length() - 2))) {
            promotion = " NBRQ".indexOf(s.charAt(s.length() - 1));
            s = s.substring(0, s.length() - 1);
        }
        if (s.length() < 2 || promotion < 0) return 0;
        int type = P;
        // Only upper-case N, B, R, Q and K name pieces, so a leading lower-case 'b' is read as a
        // file.
        if (LETTERS.indexOf(s.charAt(0)) > 1) {
            type = LETTERS.indexOf(s.charAt(0));
            s = s.substring(1);
        }
        // Capture and separator marks carry no information once the legal moves are searched.
        s = s.replace("x", "").replace("-", "").replace(":", "");
        if (s.length() < 2) return 0;
        String dest = s.substring(s.length() - 2);
        int toFile = dest.charAt(0) - 'a', toRank = dest.charAt(1) - '1';
        if (!on(toFile, toRank)) return 0;
        int to = toRank * 8 + toFile, fromFile = -1, fromRank = -1;
        // What is left before the destination disambiguates: a file, a rank or both; anything else
        // means no move.
        for (char c : s.substring(0, s.length() - 2).toCharArray()) {
            if (c >= 'a' && c <= 'h') fromFile = c - 'a';
            else if (c >= '1' && c <= '8') fromRank = c - '1';
            else return 0;
        }
        char found = 0;
        for (int m : pseudoMoves()) {
            int f = Move.fromSquare((char) m);
            // The promotion must match exactly, so "e8" for a pawn that promotes finds no move.
            if (Move.toSquare((char) m) == to && Math.abs(squares[f]) == type && (m >> 12) == promotion
                    && (fromFile < 0 || f % 8 == fromFile) && (fromRank < 0 || f / 8 == fromRank) && legalPseudo(m)) {
                // A second match means the SAN is ambiguous, so no move is returned.
                if (found != 0) return 0;
                found = (char) m;
            }
        }
        return found;
    }
}
