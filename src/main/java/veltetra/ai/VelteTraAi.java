/*
 * Picks a column for a four-in-a-row drop game by a depth-limited negamax search with alpha-beta
 * cutoffs over a private byte board. chooseMoveFromGame copies the position into board and
 * columnHeights, chooseMove counts pieces, and chooseBestColumn tries each legal column through
 * alphaBeta. alphaBeta recurses with dropPiece and undoDrop and scores leaves with
 * evaluatePosition and scoreWindow. These methods share and mutate board, columnHeights,
 * currentSign and pieceCount, and each drop is undone in reverse order. The constructor fixes
 * difficulty and window weights, and cancel sets a flag that aborts the search with
 * InterruptedException.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.Random;

public class VelteTraAi implements AiPlayer {
    private int rowCount;
    private int columnCount;

    /**
     * Cells hold 1, -1 or 0 for empty; a drop writes at row columnHeights[column], so row indexes
     * grow as a column fills.
     */
    private byte[][] board;
    /**
     * Next free row per column; a column is full once its height reaches rowCount.
     */
    private int[] columnHeights;
    /**
     * Sign of the side to drop next; dropPiece and undoDrop flip it, so after a drop -currentSign
     * is the side that just played.
     */
    private int currentSign;
    private int pieceCount = 0;
    /**
     * Weights returned by scoreWindow; the constructor replaces them per difficulty, and BABY
     * keeps the normal winScore.
     */
    private int winScore = normalWinScore;
    private int threeScore = normalThreeScore;
    private int pairScore = normalPairScore;
    private int loneScore = normalLoneScore;
    /**
     * chooseMoveFromGame reallocates this zero-filled to the board width before any search reads
     * it.
     */
    private int[] columnBonus = new int[7];

    /**
     * Volatile so a cancel made on another thread is seen at the searching thread's next
     * checkCancelled.
     */
    private volatile boolean cancelRequested = false;
    private AiController progressListener = null;

    /**
     * Also serves as search depth; chooseBestColumn overrides it for one call and then restores
     * it.
     */
    private int level;

    private Difficulty difficulty;
    private GameState game;
    private boolean shuffleMoves;

    private static int babyPairScore = 15;
    private static int babyLoneScore = 15;
    private static int normalWinScore = 5;
    private static int normalThreeScore = 10;
    private static int normalPairScore = 40;
    private static int normalLoneScore = 50;
    private static int easyWinScore = 15;
    private static int easyThreeScore = 15;
    private static int easyPairScore = 18;
    private static int easyLoneScore = 20;
    private static int babyThreeScore = 15;

    /**
     * Level 0 or below maps to BABY, 1 to 3 to EASY, 4 to NORMAL and 5 or more to HARD; BABY and
     * EASY search one ply, while level 7 keeps 7 until chooseBestColumn adjusts it.
     */
    public VelteTraAi(int level, GameState game, boolean shuffleMoves) {
        this.level = level;

        if (level <= 0) {
            difficulty = Difficulty.BABY;
            this.level = 1;
            loneScore = babyLoneScore;
            pairScore = babyPairScore;
            threeScore = babyThreeScore;
        } else if (level <= 3) {
            difficulty = Difficulty.EASY;
            this.level = 1;
            loneScore = easyLoneScore;
            pairScore = easyPairScore;
            threeScore = easyThreeScore;
            winScore = easyWinScore;
        } else if (level <= 4) {
            difficulty = Difficulty.NORMAL;
            loneScore = normalLoneScore;
            pairScore = normalPairScore;
            threeScore = normalThreeScore;
            winScore = normalWinScore;
        } else {
            difficulty = Difficulty.HARD;
            loneScore = normalLoneScore;
            pairScore = normalPairScore;
            threeScore = normalThreeScore;
            winScore = normalWinScore;
        }

        this.game = game;
        this.shuffleMoves = shuffleMoves;
    }

    // Main AI method
    // choose the best column to drop a piece
    private int chooseBestColumn() throws InterruptedException {
        checkCancelled();
        reportProgress(0, 1);

        int bestScore = -2000000;
        int[] moves = legalMoves();

        // For example an EASY player facing an empty or one-piece board returns a random column
        // without searching; BABY does the same up to three pieces.
        if ((difficulty == Difficulty.EASY || difficulty == Difficulty.BABY) && (pieceCount == 0 || pieceCount == 1)) {
            return new Random().nextInt(columnCount);
        }
        if (difficulty == Difficulty.BABY && (pieceCount == 2 || pieceCount == 3)) {
            return new Random().nextInt(columnCount);
        }

        int savedLevel = level;

        // deep search levels: depth depends on board width, deeper when few moves remain
        if (level >= 6) {
            if (columnCount <= 7)
                level = 6;
            else
                level = 5;

            // For example a narrow board with three open columns searches 10 plies instead of 6.
            if (moves.length == 2)
                level = 14;
            else if (moves.length == 3)
                level = 10;
            else if (moves.length == 4)
                level = 8;
        }

        // wide boards (9+ columns): shallow search depth per difficulty
        if (columnCount >= 9) {
            // Runs after the block above, so on boards of 9 or more columns it overrides that
            // depth; BABY is untouched and stays at 1.
            if (difficulty == Difficulty.EASY)
                level = 1;
            if (difficulty == Difficulty.NORMAL)
                level = 2;
            if (difficulty == Difficulty.HARD)
                level = 3;

            if (difficulty == Difficulty.HARD) {
                if (moves.length == 2)
                    level = 14;
                else if (moves.length == 3)
                    level = 10;
                else if (moves.length == 4)
                    level = 8;
                else if (moves.length == 5)
                    level = 6;
                else if (moves.length == 6)
                    level = 4;
            }
        }

        // bestScore starts below any value the search returns, so the first column always replaces
        // it; ties keep the earlier column in moves order.
        int bestColumn = -1;
        for (int i = 0; i < moves.length; i++) {
            int col = moves[i];

            dropPiece(col);
            // This window is wider than any score, so no cutoff happens at the root.
            int currentScore = -alphaBeta(col, level, -1000000, 1000000);
            undoDrop(col);

            if (currentScore > bestScore) {
                bestScore = currentScore;
                bestColumn = col;
            }

            reportProgress(i + 1, moves.length);
        }
        level = savedLevel;

        // if the chosen move wins at once, prefer any move that does not
        dropPiece(bestColumn);

        // If every legal column completes four, the loop returns nothing and bestColumn is used;
        // each trial drop is undone before returning.
        if (isWinningMove(bestColumn)) {
            undoDrop(bestColumn);

            for (int i = 0; i < moves.length; i++) {
                int col = moves[i];

                dropPiece(col);
                if (!isWinningMove(col)) {
                    undoDrop(col);
                    return col;
                }
                else
                    undoDrop(col);
            }
        }
        else
            undoDrop(bestColumn);

        return bestColumn;
    }

    /**
     * Negamax search. The value is from the side that dropped the piece in column: 10000 if that
     * piece completes four, the static score at depth 0, 0 (a draw) when the board is full. Each
     * caller negates the value. A cutoff returns as soon as the best score reaches beta.
     */
    private int alphaBeta(int column, int depth, int alpha, int beta) throws InterruptedException
    {
        // Checked at every node; the exception passes up through each caller before its undoDrop
        // runs, so board keeps the pending drops.
        checkCancelled();

        // The win test precedes the depth test, so a completed four scores 10000 even at depth 0.
        if (isWinningMove(column))
            return 10000;

        // if reached our depth, return score
        if (depth == 0)
            return evaluatePosition(column);

        int[] moves = legalMoves();

        // no more moves - a tie (game is full)
        if (moves.length == 0)
            return 0;

        int bestScore = -1000000;
        for (int i = 0; i < moves.length; i++) {
            int m = moves[i];

            dropPiece(m);
            // The negated, swapped bounds give the child its window from the other side's view.
            int score = -alphaBeta(m, depth - 1, -beta, -alpha);
            undoDrop(m);

            if (score > bestScore) {
                bestScore = score;
            }
            /* Cut */
            if (bestScore >= beta) {
                return bestScore;
            }
            if (bestScore > alpha) {
                alpha = bestScore;
            }
        }

        return bestScore;
    }

    /**
     * Classifies four cells from (row, col) stepping by (rowDelta, colDelta) for side sign. At
     * normal weights, sign, sign, 0, 0 gives pairScore 40 and the mirror gives -40; any window
     * holding both colours, or four of one, gives 0. Callers keep all four cells on the board.
     */
    private int scoreWindow(int sign, int row, int col, int rowDelta, int colDelta) {
        int mine = 0;
        int empty = 0;
        int theirs = 0;

        for (int i=0; i<4; i++) {
            byte here = board[row+rowDelta*i][col+colDelta*i];
            if (here==sign) {
                mine++;
            } else if (here==0) {
                empty++;
            } else {
                theirs++;
            }
        }
        if (mine==3 && empty==1) {
            return threeScore;
        }
        if (theirs==3 && empty==1)
            return -threeScore;
        if (mine==2 && empty==2) {
            return pairScore;
        }
        if (theirs==2 && empty==2)
            return -pairScore;
        if (mine==1 && empty==3) {
            return loneScore;
        }
        if (theirs==1 && empty==3)
            return -loneScore;
        return 0;
    }

    private void checkCancelled() throws InterruptedException
    {
        if (cancelRequested)
            throw new InterruptedException("AI cancel request received");
    }

    /**
     * Counts matches outward from the start cell, which counts as one; on leaving the board or
     * meeting another value it reverses once and walks from the start the other way, keeping the
     * count. With matches at columns 4, 2 and 1 from column 3: 4 makes 2, 5 misses, then 2 makes 3
     * and 1 makes 4, returning true.
     */
    private boolean hasFourInLine(int startRow, int startCol, byte searchValue, int deltaRow, int deltaCol) {
        int r = startRow;
        int c = startCol;
        int amount = 1;
        boolean flipped = false;

        while (true) {
            r += deltaRow;
            c += deltaCol;

            if (r < 0 || c < 0 || r >= rowCount || c >= columnCount ||
                    board[r][c] != searchValue) {
                if (flipped)
                    return false;
                // restart search from the opposite direction
                deltaRow *= -1;
                deltaCol *= -1;
                r = startRow;
                c = startCol;
                flipped = true;
            } else {
                amount++;
                if (amount == 4)
                    return true;
            }
        }
    }

    /**
     * Precondition: the column holds at least one piece, so height - 1 is a valid row.
     */
    private boolean isWinningMove(int column) {
        // row of the piece last dropped in this column
        int row = columnHeights[column] - 1;
        byte searchValue = board[row][column];

        if (hasFourInLine(row, column, searchValue, 0, 1))
            return true;
        if (hasFourInLine(row, column, searchValue, 1, 0))
            return true;
        // progressive diagonal
        if (hasFourInLine(row, column, searchValue, 1, 1))
            return true;
        // regressive diagonal
        if (hasFourInLine(row, column, searchValue, 1, -1))
            return true;

        return false;
    }

    // make a move
    private void dropPiece(int column) {
        // Precondition: the column is not full. Every call must be matched by undoDrop on the same
        // column, in reverse order.
        board[columnHeights[column]][column] = (byte) currentSign;
        columnHeights[column]++;

        currentSign *= -1;
        pieceCount++;
    }

    /**
     * Counts open columns to size the array, then fills it in ascending order; a full board gives
     * an empty array, which alphaBeta scores as a draw.
     */
    private int[] legalMoves() {
        int count = 0;
        for (int col = 0; col < columnHeights.length; col++) {
            if (columnHeights[col] < rowCount)
                count++;
        }
        int[] moves = new int[count];
        int index = 0;
        for (int col = 0; col < columnHeights.length; col++) {
            if (columnHeights[col] < rowCount) {
                moves[index] = col;
                index++;
            }
        }

        // Shuffling changes which equally scored column the root keeps and where cutoffs occur.
        if (shuffleMoves)
            shuffle(moves);

        return moves;
    }

    /**
     * Sums scoreWindow over every window of four from the view of -currentSign, the side that just
     * dropped. Starts stop three short of the far edge: a 7-wide board has starts 0 to 3, four
     * horizontal windows per row.
     */
    private int evaluatePosition(int column) {
        int score = 0;

        for (int row=0; row<rowCount; row++) {
            for (int col=0; col<columnCount-3; col++) {
                score += scoreWindow(-currentSign, row, col, 0, 1);
            }
        }

        for (int row=0; row<rowCount-3; row++) {
            for (int col=0; col<columnCount; col++) {
                score += scoreWindow(-currentSign, row, col, 1, 0);
            }
        }

        for (int row=0; row<rowCount-3; row++) {
            for (int col=0; col<columnCount-3; col++) {
                score += scoreWindow(-currentSign, row, col, 1, 1);
            }
        }

        // Down-right diagonals start from row 3 upward so that row-3 stays at 0 or above.
        for (int row=rowCount-1; row>=3; row--) {
            for (int col=0; col<columnCount-3; col++) {
                score += scoreWindow(-currentSign, row, col, -1, 1);
            }
        }

        // column is used only to select this bonus.
        score += columnBonus[column];

        return score;
    }

    /**
     * Clears the column's top piece and restores sign and count, reversing dropPiece exactly.
     */
    private void undoDrop(int column) {
        board[columnHeights[column] - 1][column] = 0;
        columnHeights[column]--;

        currentSign *= -1;
        pieceCount--;
    }

    /**
     * Fisher–Yates shuffle: each step swaps slot i-1 with a uniformly chosen index in 0..i-1.
     */
    private void shuffle(int[] m) {
        for (int i = m.length; i > 1; i--) {
            int tmp = m[i - 1];
            int other = (int) (Math.random() * i);
            m[i - 1] = m[other];
            m[other] = tmp;
        }
    }

    /**
     * Sends num/total as a fraction, e.g. 3 of 7 gives about 0.43; total 0 is skipped so no NaN or
     * infinite value is sent.
     */
    private void reportProgress(int num, int total)
    {
        if (total == 0)
            return;

        float progress = (float) num / (float) total;

        if (progressListener != null)
            progressListener.setProgress(progress);
    }

    @Override
    public int play(GameState game, AiController progress) throws InterruptedException {
        progressListener = progress;

        return chooseMoveFromGame();
    }

    @Override
    public void cancel() {
        cancelRequested = true;
    }

    /**
     * Copies the position into fresh arrays so the search never writes to the GameState; rowCount
     * and columnCount must be set here before chooseMove uses them.
     */
    public int chooseMoveFromGame() throws InterruptedException
    {
        rowCount = game.getRows();
        columnCount = game.getColumns();

        columnBonus = new int[columnCount];

        byte[][] board = new byte[rowCount][columnCount];
        for (int row = 0; row < rowCount; row++) {
            for (int col = 0; col < columnCount; col++) {
                GameState.Player piece = game.getCell(row, col);
                switch (piece) {
                    case PLAYER_1:
                        board[row][col] = 1;
                        break;
                    case PLAYER_2:
                        board[row][col] = -1;
                        break;
                    default:
                        board[row][col] = 0;
                        break;
                }
            }
        }

        // PLAYER_1 plays as 1 and any other current player as -1, matching the cell encoding.
        int sign = (game.getCurrentPlayer() == GameState.Player.PLAYER_1 ? 1 : -1);

        int[] columnHeights = new int[columnCount];
        for (int i = 0; i < columnCount; i++)
            columnHeights[i] = game.getColumnHeight(i);

        return chooseMove(board, columnHeights, sign);
    }

    /**
     * The search writes into the given arrays and restores them on normal return; rowCount,
     * columnCount and columnBonus must already match their size.
     */
    public int chooseMove(byte[][] board, int[] columnHeights, int currentSign) throws InterruptedException {
        this.board = board;
        this.columnHeights = columnHeights;
        this.currentSign = currentSign;

        pieceCount = 0;

        for (int i = 0; i < rowCount; i++) {
            for (int j = 0; j < columnCount; j++) {
                if (board[i][j] != 0)
                    pieceCount++;
            }
        }

        return chooseBestColumn();
    }

    private enum Difficulty {
        BABY,
        EASY,
        NORMAL,
        HARD
    }

}
