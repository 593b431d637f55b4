package com.syneza.veltetra;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The game model that the screens, the board view and the AI share: a board of 1x1 to 8x9 cells
 * with row 0 at the bottom, the moves played so far and the rules of the variants (0 normal, 1
 * don't connect four, 2 fill all, 3 pop out). A move code below the column count drops a disc
 * into that column; in pop out, column + columns pops the mover's own bottom disc.
 */
public class GameState {
    public enum Player {
        NONE, PLAYER_1, PLAYER_2
    }

    public enum Status {
        PLAYING, FINISHED
    }

    /**
     * Position counts for MinimaxPlayer, own for PLAYER_1 and opp for PLAYER_2: good holes are the
     * empty cells that would complete a four, space the windows of four a player has started that
     * the other has not blocked, advantage the good holes on the player's own row parity (even row
     * index for PLAYER_1, odd for PLAYER_2), the ones that filling the board hands to it.
     */
    public static class Evaluation {
        public int ownGoodHoles, ownSpace, ownAdvantage, oppGoodHoles, oppSpace, oppAdvantage;
    }

    /** Row and column steps of the four directions of a line. */
    private static final int[][] DIRECTIONS = {{0, 1}, {1, 0}, {1, 1}, {1, -1}};

    private int rows, columns, variant, pieceCount;
    private Player[][] cells;
    private int[] heights;
    private Player turn, winner;
    /** Index of the move that ended the game, -1 while it is played. */
    private int endMove;
    private final ArrayList<Integer> moves = new ArrayList<>();
    private final ArrayList<Player> movers = new ArrayList<>();
    /** Cells of the fours on the board, worked out when first asked for after a change. */
    private boolean[][] fourCells;

    public GameState() {
        this(6, 7);
    }

    public GameState(int rows, int columns) {
        setup(rows, columns, "", 1, 0);
    }

    /**
     * Clears the board to the given size and variant, gives the first move to PLAYER_1 (firstPlayer
     * 1) or PLAYER_2, and plays the comma-separated move codes, as getMoves writes them.
     */
    public void setup(int rows, int columns, String moveList, int firstPlayer, int variant) {
        this.rows = rows;
        this.columns = columns;
        this.variant = variant;
        cells = new Player[rows][columns];
        for (Player[] row : cells)
            Arrays.fill(row, Player.NONE);
        heights = new int[columns];
        pieceCount = 0;
        moves.clear();
        movers.clear();
        endMove = -1;
        winner = Player.NONE;
        fourCells = null;
        turn = firstPlayer == 1 ? Player.PLAYER_1 : Player.PLAYER_2;
        if (moveList != null)
            for (String code : moveList.split(","))
                if (!code.trim().isEmpty())
                    play(Integer.parseInt(code.trim()));
    }

    /** Starts a new game on the same board and variant. */
    public void start() {
        setup(rows, columns, "", 1, variant);
    }

    public GameState copy() {
        GameState copy = new GameState(rows, columns);
        for (int row = 0; row < rows; row++)
            copy.cells[row] = cells[row].clone();
        copy.heights = heights.clone();
        copy.variant = variant;
        copy.pieceCount = pieceCount;
        copy.turn = turn;
        copy.winner = winner;
        copy.endMove = endMove;
        copy.moves.addAll(moves);
        copy.movers.addAll(movers);
        return copy;
    }

    /**
     * Plays a move code for the side to move, which callers have checked with canPlay, and passes
     * the turn.
     */
    public void play(int move) {
        Player mover = turn, other = opponent(mover);
        boolean moverFour, otherFour = false;
        if (move >= columns) {
            int column = move - columns;
            for (int row = 0; row < heights[column] - 1; row++)
                cells[row][column] = cells[row + 1][column];
            cells[--heights[column]][column] = Player.NONE;
            pieceCount--;
            int[] fours = new int[3];
            scanWindows(fours, null, null);
            moverFour = fours[mover.ordinal()] > 0;
            otherFour = fours[other.ordinal()] > 0;
        } else {
            cells[heights[move]][move] = mover;
            moverFour = isFour(heights[move]++, move);
            pieceCount++;
        }
        moves.add(move);
        movers.add(mover);
        turn = other;
        fourCells = null;
        if (endMove >= 0)
            return;
        // Fill all ends on a full board, won by the player with more fours, counted as AlphaBetaAi
        // scores them (each window of four cells of one colour in any direction, so a line of five
        // counts twice), equal counts being a draw; a pop-out that makes fours for both sides wins
        // for the mover, whose line ConnectFourAi checks first; a side to move left without a
        // legal move (a full pop-out board with none of its discs at the bottom) draws.
        boolean stuck = !hasMove(other);
        if (variant == 2) {
            if (stuck) {
                int[] fours = new int[3];
                scanWindows(fours, null, null);
                int lead = fours[Player.PLAYER_1.ordinal()] - fours[Player.PLAYER_2.ordinal()];
                finish(lead > 0 ? Player.PLAYER_1 : lead < 0 ? Player.PLAYER_2 : Player.NONE);
            }
        } else if (moverFour)
            finish(variant == 1 ? other : mover);
        else if (otherFour)
            finish(other);
        else if (stuck)
            finish(Player.NONE);
    }

    /**
     * Takes back the last moves, pop-outs included; the turn goes back to the player of the last
     * move taken back, and a game that one of them ended is open again.
     */
    public void undo(int plies) {
        for (int i = 0; i < plies && !moves.isEmpty(); i++) {
            int last = moves.size() - 1;
            int move = moves.remove(last);
            Player mover = movers.remove(last);
            if (move >= columns) {
                int column = move - columns;
                for (int row = heights[column]++; row > 0; row--)
                    cells[row][column] = cells[row - 1][column];
                cells[0][column] = mover;
                pieceCount++;
            } else {
                cells[--heights[move]][move] = Player.NONE;
                pieceCount--;
            }
            turn = mover;
            if (endMove >= last) {
                endMove = -1;
                winner = Player.NONE;
            }
        }
        fourCells = null;
    }

    /** Whether the move code is legal for the side to move in a game still played. */
    public boolean canPlay(int move) {
        if (endMove >= 0 || move < 0)
            return false;
        if (move < columns)
            return heights[move] < rows;
        return variant == 3 && move < 2 * columns && cells[0][move - columns] == turn;
    }

    public void setTurn(Player player) {
        turn = player;
    }

    public Player getCurrentPlayer() {
        return turn;
    }

    public Status getStatus() {
        return endMove >= 0 ? Status.FINISHED : Status.PLAYING;
    }

    public boolean isGameOver() {
        return endMove >= 0;
    }

    /** The winner of a finished game; NONE for a draw or a game still played. */
    public Player getWinner() {
        return winner;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getVariant() {
        return variant;
    }

    public Player getCell(int row, int column) {
        return cells[row][column];
    }

    /** The number of discs in the column, which is the row the next drop lands in. */
    public int getColumnHeight(int column) {
        return heights[column];
    }

    public int getPieceCount() {
        return pieceCount;
    }

    public int getCellCount() {
        return rows * columns;
    }

    public int getMoveCount() {
        return moves.size();
    }

    /** The move codes played, comma-separated, as setup reads them. */
    public String getMoves() {
        StringBuilder list = new StringBuilder();
        for (int move : moves)
            list.append(list.length() > 0 ? "," : "").append(move);
        return list.toString();
    }

    /** The last move code, -1 before the first move. */
    public int getLastMove() {
        return moves.isEmpty() ? -1 : moves.get(moves.size() - 1);
    }

    public Player getLastPlayer() {
        return movers.isEmpty() ? Player.NONE : movers.get(movers.size() - 1);
    }

    /** Whether the cell is part of a four (in fill all, of any four made so far). */
    public boolean isWinningCell(int row, int column) {
        if (fourCells == null) {
            boolean[][] marked = new boolean[rows][columns];
            scanWindows(new int[3], marked, null);
            fourCells = marked;
        }
        return fourCells[row][column];
    }

    /** The columns that are not full. */
    public int[] getLegalColumns() {
        int[] legal = new int[columns];
        int count = 0;
        for (int column = 0; column < columns; column++)
            if (heights[column] < rows)
                legal[count++] = column;
        return Arrays.copyOf(legal, count);
    }

    /** The first column the side to move can drop into, -1 if none. */
    public int getFirstColumn() {
        for (int column = 0; column < columns; column++)
            if (canPlay(column))
                return column;
        return -1;
    }

    /**
     * The column the side to move must drop into: the first that completes its own four, else the
     * first that blocks the other player's, else -1.
     */
    public int getForcedColumn() {
        for (int pass = 0; pass < 2; pass++) {
            Player player = pass == 0 ? turn : opponent(turn);
            for (int column = 0; column < columns; column++) {
                int row = heights[column];
                if (row == rows)
                    continue;
                cells[row][column] = player;
                boolean four = isFour(row, column);
                cells[row][column] = Player.NONE;
                if (four)
                    return column;
            }
        }
        return -1;
    }

    public Evaluation getEvaluation() {
        Evaluation evaluation = new Evaluation();
        scanWindows(new int[3], null, evaluation);
        return evaluation;
    }

    private static Player opponent(Player player) {
        return player == Player.PLAYER_1 ? Player.PLAYER_2 : Player.PLAYER_1;
    }

    private void finish(Player winner) {
        this.winner = winner;
        endMove = moves.size() - 1;
    }

    /** Whether the player has a legal move on the board (the game not yet ended). */
    private boolean hasMove(Player player) {
        if (pieceCount < rows * columns)
            return true;
        for (int column = 0; variant == 3 && column < columns; column++)
            if (cells[0][column] == player)
                return true;
        return false;
    }

    /** Whether the disc at the cell is part of a line of four or more of its colour. */
    private boolean isFour(int row, int column) {
        for (int[] step : DIRECTIONS)
            if (1 + run(row, column, step[0], step[1]) + run(row, column, -step[0], -step[1]) >= 4)
                return true;
        return false;
    }

    private int run(int row, int column, int rowStep, int columnStep) {
        Player player = cells[row][column];
        int length = 0;
        for (int r = row + rowStep, c = column + columnStep; r >= 0 && r < rows && c >= 0 && c < columns
                && cells[r][c] == player; r += rowStep, c += columnStep)
            length++;
        return length;
    }

    /**
     * Goes over every window of four cells in a line: counts the windows one player fills in
     * fours (by Player ordinal), marks their cells in marked when given, and fills the evaluation
     * when given.
     */
    private void scanWindows(int[] fours, boolean[][] marked, Evaluation evaluation) {
        boolean[][][] holes = evaluation == null ? null : new boolean[3][rows][columns];
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++)
                for (int[] step : DIRECTIONS) {
                    int endColumn = column + 3 * step[1];
                    if (row + 3 * step[0] >= rows || endColumn < 0 || endColumn >= columns)
                        continue;
                    int[] count = new int[3];
                    int holeRow = 0, holeColumn = 0;
                    for (int i = 0; i < 4; i++) {
                        Player cell = cells[row + i * step[0]][column + i * step[1]];
                        count[cell.ordinal()]++;
                        if (cell == Player.NONE) {
                            holeRow = row + i * step[0];
                            holeColumn = column + i * step[1];
                        }
                    }
                    for (int p = 1; p <= 2; p++) {
                        if (count[p] == 0 || count[3 - p] > 0)
                            continue;
                        if (count[p] == 4) {
                            fours[p]++;
                            for (int i = 0; marked != null && i < 4; i++)
                                marked[row + i * step[0]][column + i * step[1]] = true;
                        } else if (evaluation != null) {
                            if (p == 1)
                                evaluation.ownSpace++;
                            else
                                evaluation.oppSpace++;
                            holes[p][holeRow][holeColumn] |= count[p] == 3;
                        }
                    }
                }
        for (int row = 0; evaluation != null && row < rows; row++)
            for (int column = 0; column < columns; column++) {
                if (holes[1][row][column]) {
                    evaluation.ownGoodHoles++;
                    evaluation.ownAdvantage += row % 2 == 0 ? 1 : 0;
                }
                if (holes[2][row][column]) {
                    evaluation.oppGoodHoles++;
                    evaluation.oppAdvantage += row % 2 == 1 ? 1 : 0;
                }
            }
    }
}
