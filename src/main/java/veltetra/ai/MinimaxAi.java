/*
 * Chooses a column in a four-in-a-row game on a board whose size is read from a GameState. play
 * stores the controller and calls readGame. readGame builds a byte board, the column heights, the
 * side to move and a per-column bias, then findBestMove counts the pieces and hands over to
 * searchRoot. searchRoot applies opening shortcuts, immediate wins and blocks, adjusts the depth,
 * and scores each legal column with negamax, whose leaves use evaluate and scoreWindow. All search
 * state lives in instance fields shared by these methods. cancel sets a volatile flag that every
 * search node checks, making play throw InterruptedException.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.Random;

/**
 * Negamax with alpha-beta over a byte board: 1 is PLAYER_1, -1 is PLAYER_2, 0 is empty. Pieces
 * stack upward from row 0. board and columnHeights are changed in place during the search. Every
 * dropPiece is paired with undoDrop, except where searchRoot returns an immediate win or block.
 */
public class MinimaxAi implements AiPlayer {
    /**
     * Evaluation weights per strength, static and shared by every instance. threeScore applies to
     * a window holding three own pieces and one empty cell, twoScore to two own pieces and two
     * empty cells. NORMAL and HARD start from the normal pair.
     */
    private static int normalThreeScore = -50;
    private static int normalTwoScore = -15;
    private static int easyThreeScore = -18;
    private static int easyTwoScore = -15;
    private static int babyThreeScore = -10;
    private static int babyTwoScore = -15;
    /**
     * Number of non-empty cells, kept in step by dropPiece and undoDrop; it drives the opening
     * shortcuts in searchRoot.
     */
    private int pieceCount = 0;
    private int threeScore;
    private int twoScore;
    /**
     * Plies searched below each root move. searchRoot may change it for one search and restores it
     * afterwards.
     */
    private int depth;
    /**
     * Added at leaves for the column just played. readGame replaces it with an array sized to the
     * board width.
     */
    private int[] columnBias;
    private byte[][] board;
    private int[] columnHeights;
    /**
     * 1 or -1 for the side that places next; dropPiece and undoDrop each flip it.
     */
    private int currentPlayer;
    private Strength strength;
    private boolean randomize;
    private volatile boolean cancelled;
    private AiController controller;
    private GameState game;
    /**
     * Set by readGame, and they must be set before findBestMove, whose loops use them.
     */
    private int rows;
    private int columns;

    public MinimaxAi(int depth, GameState game, boolean randomize) {
        this.threeScore = normalThreeScore;
        this.twoScore = normalTwoScore;
        this.columnBias = new int[7];
        this.cancelled = false;
        this.controller = null;
        this.depth = depth;
        // Example mapping: depth 0 or less gives BABY searching 1 ply, 1 to 3 gives EASY also at 1
        // ply, 4 gives NORMAL at depth 4, and 5 or more gives HARD at the given depth.
        if (depth <= 0) {
            this.strength = Strength.BABY;
            this.depth = 1;
            this.twoScore = babyTwoScore;
            this.threeScore = babyThreeScore;
        } else if (depth <= 3) {
            this.strength = Strength.EASY;
            this.depth = 1;
            this.twoScore = easyTwoScore;
            this.threeScore = easyThreeScore;
        } else if (depth <= 4) {
            this.strength = Strength.NORMAL;
            this.twoScore = normalTwoScore;
            this.threeScore = normalThreeScore;
            if (randomize) {
                Random random = new Random();
                // nextInt(10) - 5 lies in -5..4, so twoScore ends up in -20..-11 and threeScore in
                // -55..-46. The values stay fixed for this instance.
                this.twoScore = normalTwoScore + random.nextInt(10) - 5;
                this.threeScore = normalThreeScore + random.nextInt(10) - 5;
            }
        } else {
            this.strength = Strength.HARD;
            this.twoScore = normalTwoScore;
            this.threeScore = normalThreeScore;
            if (randomize) {
                Random random = new Random();
                this.twoScore = normalTwoScore + random.nextInt(10) - 5;
                this.threeScore = normalThreeScore + random.nextInt(10) - 5;
            }
        }

        this.game = game;
        this.randomize = randomize;
    }

    private int searchRoot() throws InterruptedException {
        this.checkCancelled();
        // Reports a progress of 0.0 before any column is scored.
        this.reportProgress(0, 1);
        int[] legal = this.legalColumns();

        Strength strength = this.strength;
        // For the first two pieces, EASY and BABY pick a random column without searching; BABY
        // also does so for pieces three and four.
        if (strength == Strength.EASY || strength == Strength.BABY) {
            int count = this.pieceCount;
            if (count == 0 || count == 1) {
                return (new Random()).nextInt(this.columns);
            }
        }

        if (strength == Strength.BABY) {
            int count = this.pieceCount;
            if (count == 2 || count == 3) {
                return (new Random()).nextInt(this.columns);
            }
        }

        // On an empty 7-column board, every strength not handled above plays the middle column,
        // index 3.
        if (this.columns == 7 && this.pieceCount == 0) {
            return 3;
        } else {
            // Take an immediate win if there is one
            for (int i = 0; i < legal.length; ++i) {
                int column = legal[i];
                this.dropPiece(column);
                if (this.isWinningMove(column)) {
                    // Returns with the piece still dropped, so the board, heights, pieceCount and
                    // currentPlayer stay changed. The next readGame rebuilds the arrays and
                    // findBestMove resets the counters.
                    return column;
                }
                this.undoDrop(column);
            }

            // Block an immediate win of the opponent
            this.currentPlayer = -this.currentPlayer;

            // With currentPlayer flipped, dropPiece places an opponent piece. A win here marks a
            // cell the opponent would win on, so that column is played.
            for (int i = 0; i < legal.length; ++i) {
                int column = legal[i];
                this.dropPiece(column);
                if (this.isWinningMove(column)) {
                    return column;
                }
                this.undoDrop(column);
            }

            // Restores the side to move. Each drop and undo pair flips twice, so only this flip
            // undoes the earlier one.
            this.currentPlayer = -this.currentPlayer;
            int savedDepth = this.depth;
            // Search deeper when fewer columns are left
            if (savedDepth >= 6) {
                // Applies only to a depth of 6 or more, so a HARD instance built with depth 5
                // keeps 5. Example: HARD at depth 6 on 7 columns with 3 open columns searches 10
                // plies below each root move.
                if (this.columns <= 7) {
                    this.depth = 6;
                } else {
                    this.depth = 5;
                }

                if (legal.length == 2) {
                    this.depth = 14;
                } else if (legal.length == 3) {
                    this.depth = 10;
                } else if (legal.length == 4) {
                    this.depth = 8;
                }
            }

            strength = this.strength;
            // Runs after the block above and overrides it on boards of 9 or more columns,
            // including for EASY and NORMAL. HARD starts at 3 and deepens as columns fill; for
            // example, 5 open columns give a depth of 6.
            if (this.columns >= 9) {
                if (strength == Strength.EASY) {
                    this.depth = 1;
                }

                if (strength == Strength.NORMAL) {
                    this.depth = 2;
                }

                if (strength == Strength.HARD) {
                    this.depth = 3;
                    if (legal.length == 2) {
                        this.depth = 14;
                    } else if (legal.length == 3) {
                        this.depth = 10;
                    } else if (legal.length == 4) {
                        this.depth = 8;
                    } else if (legal.length == 5) {
                        this.depth = 6;
                    } else if (legal.length == 6) {
                        this.depth = 4;
                    }
                }
            }

            int bestMove = -1;
            // Lower than any score negamax returns here, so the first legal column always becomes
            // bestMove. With no open column the loop never runs and -1 is returned.
            int bestScore = -2000000;

            for (int i = 0; i < legal.length; ++i) {
                int column = legal[i];
                this.dropPiece(column);
                // Each root move gets the full window, so no cutoff is shared between root moves.
                // The plies searched equal depth + 1, counting the root drop; depth 6 means 7
                // plies.
                int score = -this.negamax(column, this.depth, -1000000, 1000000);
                this.undoDrop(column);
                // The strict comparison keeps the earliest of equal scores in legal order, and
                // that order is shuffled when randomize is set.
                if (score > bestScore) {
                    bestMove = column;
                    bestScore = score;
                }

                this.reportProgress(i + 1, legal.length);
            }

            // Restores the depth so the next call starts again from the constructor's value.
            this.depth = savedDepth;
            return bestMove;
        }
    }

    private int negamax(int lastColumn, int depth, int alpha, int beta) throws InterruptedException {
        this.checkCancelled();
        // The last mover has won, which is bad for the side to move. Checking this before the
        // depth test lets a win on the final ply count. The (depth + 1) factor prefers quicker
        // wins: 3 plies left gives -40000, and 0 left gives -10000.
        if (this.isWinningMove(lastColumn)) {
            return (depth + 1) * -10000;
        } else if (depth == 0) {
            return this.evaluate(lastColumn);
        } else {
            int[] legal = this.legalColumns();
            if (legal.length == 0) {
                // A full board with no win is scored as a draw.
                return 0;
            } else {
                int best = -1000000;

                for (int i = 0; i < legal.length; ++i) {
                    int column = legal[i];
                    this.dropPiece(column);
                    int score = -this.negamax(column, depth - 1, -beta, -alpha);
                    this.undoDrop(column);
                    if (score > best) {
                        best = score;
                    }

                    // Beta cutoff: the parent already has a reply at least this good for it, so
                    // the remaining columns cannot change its choice.
                    if (best >= beta) {
                        break;
                    }

                    if (best > alpha) {
                        alpha = best;
                    }
                }

                return best;
            }
        }
    }

    // Scores a window of four cells starting at (row, column) in the given direction
    private int scoreWindow(int player, int row, int column, int rowStep, int columnStep) {
        int own = 0;
        int empty = 0;
        int other = 0;

        for (int i = 0; i < 4; ++i) {
            int cellRow = row + i * rowStep;
            int cellColumn = column + i * columnStep;
            byte cell = this.board[cellRow][cellColumn];
            if (cell == player) {
                ++own;
            } else if (cell == 0) {
                ++empty;
            } else {
                ++other;
            }
        }

        // Example: three own pieces and one empty cell give threeScore. Mixed windows, such as two
        // own pieces, one opponent piece and one empty cell, give 0. The callers' loop limits keep
        // all four cells on the board.
        if (own == 3 && empty == 1) {
            return this.threeScore;
        } else if (other == 3 && empty == 1) {
            return -this.threeScore;
        } else if (own == 2 && empty == 2) {
            return this.twoScore;
        } else {
            return other == 2 && empty == 2 ? -this.twoScore : 0;
        }
    }

    private void checkCancelled() throws InterruptedException {
        if (this.cancelled) {
            throw new InterruptedException("AI cancel request received");
        }
    }

    private boolean isWinningMove(int column) {
        // The top piece of the column, which is the piece just dropped; the column must hold at
        // least one piece.
        int row = this.columnHeights[column] - 1;
        byte piece = this.board[row][column];
        // The four checks cover horizontal, vertical and both diagonal lines.
        if (this.hasFourInLine(row, column, piece, 0, 1)) {
            return true;
        } else if (this.hasFourInLine(row, column, piece, 1, 0)) {
            return true;
        } else if (this.hasFourInLine(row, column, piece, 1, 1)) {
            return true;
        } else {
            return this.hasFourInLine(row, column, piece, 1, -1);
        }
    }

    // Counts matching pieces along a line, first in one direction and then in the opposite one
    private boolean hasFourInLine(int row, int column, byte piece, int rowStep, int columnStep) {
        int r = row;
        int c = column;
        // count starts at 1 for the piece at (row, column). Example: two matches on one side and
        // one on the other give 1 + 2 + 1 = 4, which returns true.
        int count = 1;
        boolean reversed = false;

        while (true) {
            while (true) {
                r += rowStep;
                c += columnStep;
                if (r >= 0 && c >= 0 && r < this.rows && c < this.columns && this.board[r][c] == piece) {
                    ++count;
                    if (count < 4) {
                        continue;
                    }

                    return true;
                }

                if (reversed) {
                    return false;
                }

                // Reverses direction and restarts from the origin without resetting count, so
                // matches on both sides add up.
                rowStep = -rowStep;
                columnStep = -columnStep;
                r = row;
                c = column;
                reversed = true;
            }
        }
    }

    private void dropPiece(int column) {
        // The column must not be full; otherwise row equals rows and the array index fails.
        int row = this.columnHeights[column];
        // Stores the side to move, then flips it so the next drop belongs to the other side.
        this.board[row][column] = (byte) this.currentPlayer;
        this.columnHeights[column] = row + 1;
        this.currentPlayer = -this.currentPlayer;
        ++this.pieceCount;
    }

    private int[] legalColumns() {
        int count = 0;

        int i;
        // The first pass counts the open columns and the second fills them in, so the array is
        // exactly sized.
        for (i = 0; i < this.columnHeights.length; ++i) {
            if (this.columnHeights[i] < this.rows) {
                ++count;
            }
        }

        int[] legal = new int[count];
        i = 0;

        for (int column = 0; column < this.columnHeights.length; ++column) {
            if (this.columnHeights[column] < this.rows) {
                legal[i] = column;
                ++i;
            }
        }

        // Shuffling changes which of several tied moves wins and how early alpha-beta cuts off.
        if (this.randomize) {
            this.shuffle(legal);
        }

        return legal;
    }

    /**
     * Scores horizontal, vertical and both diagonal windows for the player who just moved, plus
     * the column bias of that move.
     */
    private int evaluate(int lastColumn) {
        int score = 0;

        int row;
        int column;
        for (row = 0; row < this.rows; ++row) {
            for (column = 0; column < this.columns - 3; ++column) {
                // -currentPlayer is the side that just moved, because dropPiece already flipped
                // it. Negative weights on that side's own lines make the sum read from the view of
                // the side to move, as negamax expects. A 6x7 board gives 24 + 21 + 12 + 12 = 69
                // windows.
                score += this.scoreWindow(-this.currentPlayer, row, column, 0, 1);
            }
        }

        for (row = 0; row < this.rows - 3; ++row) {
            for (column = 0; column < this.columns; ++column) {
                score += this.scoreWindow(-this.currentPlayer, row, column, 1, 0);
            }
        }

        for (row = 0; row < this.rows - 3; ++row) {
            for (column = 0; column < this.columns - 3; ++column) {
                score += this.scoreWindow(-this.currentPlayer, row, column, 1, 1);
            }
        }

        // Down-right diagonals start at row 3 or above and step downward, so all four cells stay
        // on the board.
        for (row = this.rows - 1; row >= 3; --row) {
            for (column = 0; column < this.columns - 3; ++column) {
                score += this.scoreWindow(-this.currentPlayer, row, column, -1, 1);
            }
        }

        // The bias is negative toward the centre, so a central last move lowers the score for the
        // side to move.
        score += this.columnBias[lastColumn];
        return score;
    }

    private void undoDrop(int column) {
        int height = this.columnHeights[column];
        // This is the exact inverse of dropPiece, and it is correct only for the column dropped
        // most recently.
        this.board[height - 1][column] = 0;
        this.columnHeights[column] = height - 1;
        this.currentPlayer = -this.currentPlayer;
        --this.pieceCount;
    }

    private void shuffle(int[] values) {
        // Fisher-Yates shuffle: Math.random() is below 1, so swapIndex lies in 0..length-1.
        for (int length = values.length; length > 1; --length) {
            int last = length - 1;
            int value = values[last];
            int swapIndex = (int) (Math.random() * length);
            values[last] = values[swapIndex];
            values[swapIndex] = value;
        }

    }

    private void reportProgress(int done, int total) {
        if (total != 0) {
            // Example: after 3 of 7 root columns, 3 / 7 gives a progress of about 0.43.
            float progress = (float) done / (float) total;
            if (this.controller != null) {
                this.controller.setProgress(progress);
            }
        }

    }

    @Override
    public int play(GameState game, AiController controller) throws InterruptedException {
        // Stores the controller for reportProgress; the board itself is read through readGame.
        this.controller = controller;
        return this.readGame();
    }

    @Override
    public void cancel() {
        // The next checkCancelled call sees this flag and throws InterruptedException out of play.
        this.cancelled = true;
    }

    public int readGame() throws InterruptedException {
        this.rows = this.game.getRows();
        this.columns = this.game.getColumns();
        this.columnBias = new int[this.columns];
        if (this.columns == 7) {
            this.columnBias[0] = -1;
            this.columnBias[1] = -2;
            this.columnBias[2] = -3;
            this.columnBias[3] = -4;
            this.columnBias[4] = -3;
            this.columnBias[5] = -2;
            this.columnBias[6] = -1;
        } else {
            // Example: 9 columns give -4 to column 4 alone, and 8 columns also give -4 to column
            // 4.
            this.columnBias[this.columns / 2] = -4;
        }

        // Fresh arrays on each call let the search change them freely and discard anything left by
        // an early return in searchRoot.
        byte[][] cells = new byte[this.rows][this.columns];

        for (int row = 0; row < this.rows; ++row) {
            for (int column = 0; column < this.columns; ++column) {
                switch (this.game.getCell(row, column)) {
                    case PLAYER_1:
                        cells[row][column] = 1;
                        break;
                    case PLAYER_2:
                        cells[row][column] = -1;
                        break;
                    default:
                        cells[row][column] = 0;
                }
            }
        }

        // Any side other than PLAYER_1 is encoded as -1.
        int player = this.game.getCurrentPlayer() == GameState.Player.PLAYER_1 ? 1 : -1;
        int columnCount = this.columns;
        int[] heights = new int[columnCount];

        for (int column = 0; column < columnCount; ++column) {
            // The heights must agree with the cells, because dropPiece writes at the row a height
            // names.
            heights[column] = this.game.getColumnHeight(column);
        }

        return this.findBestMove(cells, heights, player);
    }

    /**
     * rows and columns must already be set by readGame. The given arrays are kept and changed in
     * place during the search.
     */
    public int findBestMove(byte[][] board, int[] columnHeights, int currentPlayer) throws InterruptedException {
        this.board = board;
        this.columnHeights = columnHeights;
        this.currentPlayer = currentPlayer;
        // The piece count is recounted from the board rather than carried over from an earlier
        // search.
        this.pieceCount = 0;

        for (int row = 0; row < this.rows; ++row) {
            for (int column = 0; column < this.columns; ++column) {
                if (board[row][column] != 0) {
                    ++this.pieceCount;
                }
            }
        }

        return this.searchRoot();
    }

    private static enum Strength {
        BABY,
        EASY,
        NORMAL,
        HARD;
    }
}
