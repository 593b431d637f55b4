/*
 * Picks a column for a four-in-a-row drop game by alpha-beta negamax search. decideFromGame copies
 * the GameState into a byte board (1, -1, 0) and column heights, and searchPosition stores those
 * arrays, counts the pieces and calls searchRoot. searchRoot tries each legal column and scores
 * the reply tree with negamax, whose leaves come from evaluateBoard summing scoreWindow over all
 * four-cell windows. Moves are played in place by applyMove and reverted by undoMove, so board,
 * columnHeights, currentPlayer and pieceCount are shared state that each search step must restore.
 * cancel sets a flag that checkCancelled turns into InterruptedException at the next node.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.Random;

public class AlphaBetaAi implements AiPlayer {
    private enum Difficulty {
        BABY,EASY,NORMAL,HARD
    }
    
    /**
     * Weights are negative because scoreWindow counts windows for the side that just moved, while
     * the sum is read for the side to move. At NORMAL, the mover's three with one empty cell
     * counts -20 for the side to move, and the same pattern for the side to move counts +20.
     */
    private static int babyOneScore = -5;
    
    private static int normalWinScore = -50;
    private static int normalThreeScore = -20;
    private static int normalTwoScore = -10;
    private static int normalOneScore = -5;
    
    private static int easyWinScore = -20;
    private static int easyThreeScore = -20;
    private static int easyTwoScore = -15;
    private static int easyOneScore = -10;

    /**
     * The BABY branch of the constructor never assigns winScore, so BABY keeps the NORMAL value of
     * -50.
     */
    private static int babyThreeScore = -4;
    private static int babyTwoScore = -5;
    
    private int rows;

    private int columns;

    private byte[][] board;

    /**
     * Each entry is both the piece count of that column and the row index of its next free cell. A
     * column is legal while its entry is below rows.
     */
    private int[] columnHeights;

    /**
     * 1 for PLAYER_1 and -1 for PLAYER_2. Every applyMove and undoMove negates it.
     */
    private int currentPlayer;
    
    /**
     * Recounted in searchPosition and kept current by applyMove and undoMove. searchRoot reads it
     * to spot the first few moves of a game.
     */
    private int pieceCount = 0;

    private int winScore = normalWinScore;
    private int threeScore = normalThreeScore;
    private int twoScore = normalTwoScore;
    private int oneScore = normalOneScore;
    
    /**
     * Volatile so that a cancel call from another thread is seen by the searching thread.
     */
    private volatile boolean cancelled = false;
    
    private AiController progressListener = null;    
    
    private int searchDepth;
    private Difficulty difficulty;

    private GameState game;
    private boolean randomized;

    /**
     * Requested depth maps to difficulty as follows: 0 or less gives BABY, 1 to 3 gives EASY, 4
     * gives NORMAL and 5 or more gives HARD. BABY and EASY search depth 1, NORMAL and HARD keep
     * the requested depth. For example, 2 gives EASY with depth 1 and winScore -20.
     */
    public AlphaBetaAi(int searchDepth, GameState game, boolean randomized) {
        this.searchDepth = searchDepth;
        if (searchDepth <= 0) {
            difficulty = Difficulty.BABY;
            this.searchDepth = 1;
            oneScore = babyOneScore;
            twoScore = babyTwoScore;
            threeScore = babyThreeScore;
        } else if (searchDepth <= 3) {
            difficulty = Difficulty.EASY;
            this.searchDepth = 1;
            oneScore = easyOneScore;
            twoScore = easyTwoScore;
            threeScore = easyThreeScore;
            winScore = easyWinScore;
        } else if (searchDepth <= 4) {
            difficulty = Difficulty.NORMAL;
            oneScore = normalOneScore;
            twoScore = normalTwoScore;
            threeScore = normalThreeScore;
            winScore = normalWinScore;
        } else {
            difficulty = Difficulty.HARD;
            oneScore = normalOneScore;
            twoScore = normalTwoScore;
            threeScore = normalThreeScore;
            winScore = normalWinScore;
        }
        this.game = game;
        this.randomized = randomized;
    }
    
    /**
     * Returns the chosen column, or -1 if no column is legal. While pieceCount is 0 to 1 (EASY) or
     * 0 to 3 (BABY), it returns a uniformly random index from all columns.
     */
    private int searchRoot() throws InterruptedException {
        checkCancelled();
        reportProgress(0, 1);
        int[] legalCols = legalColumns();
        
        if (difficulty == Difficulty.EASY || difficulty == Difficulty.BABY) {
            if (pieceCount == 0 || pieceCount == 1)
                return new Random().nextInt(columns);
        }
        if (difficulty == Difficulty.BABY) {
            if (pieceCount == 2 || pieceCount == 3)
                return new Random().nextInt(columns);
        }
        
        // searchDepth is overwritten for this call only and restored before returning, so each
        // call starts from the constructor's depth.
        int tempDepth = searchDepth;
        
        // Fewer legal columns means fewer branches per node, so the depth grows. For example, HARD
        // built with 8 on 7 columns searches 6, or 10 once only 3 columns are legal.
        if (searchDepth >= 6) {
            if (columns <= 7) {
                searchDepth = 6;
            } else {
                searchDepth = 5;
            }
            if (legalCols.length == 2) {
                searchDepth = 14;
            } else if (legalCols.length == 3) {
                searchDepth = 10;
            } else if (legalCols.length == 4) {
                searchDepth = 8;
            }
        }
        
        // On boards of 9 or more columns these values replace any set above. HARD with 5 legal
        // columns gets depth 6.
        if (columns >= 9) {
            if (difficulty == Difficulty.EASY) {
                searchDepth = 1;
            }
            if (difficulty == Difficulty.NORMAL) {
                searchDepth = 2;
            }
            if (difficulty == Difficulty.HARD) {
                searchDepth = 3;
                if (legalCols.length == 2) {
                    searchDepth = 14;
                } else if (legalCols.length == 3) {
                    searchDepth = 10;
                } else if (legalCols.length == 4) {
                    searchDepth = 8;
                } else if (legalCols.length == 5) {
                    searchDepth = 6;
                } else if (legalCols.length == 6) {
                    searchDepth = 4;
                }
            }
        }
        
        int bestCol = -1;
        // Starts below any score negamax can return, so the first legal column is always taken.
        // The strict > keeps the earliest of tied columns, and with shuffling that column is
        // random.
        int bestScore = -2000000;
        for (int i = 0; i < legalCols.length; i++) {
            int col = legalCols[i];

            applyMove(col);
            // The root move is already applied, so the search covers searchDepth + 1 plies in all.
            // Negated because negamax scores for the opponent.
            int score = -negamax(col, searchDepth, -1000000, 1000000);
            undoMove(col);

            if (score > bestScore) {
                bestCol = col;
                bestScore = score;
            }

            reportProgress(i + 1, legalCols.length);
        }
        searchDepth = tempDepth;
        return bestCol;
    }

    /**
     * Returns the value for the side to move after col was played. A completed four ends nothing
     * here; it counts only as a winScore window at the leaves. A full board is scored as a leaf.
     */
    private int negamax(int col, int depth, int a, int b) throws InterruptedException {
        checkCancelled();
        if (depth == 0) {
            return evaluateBoard(col);
        }
        int[] legalCols = legalColumns();
        if (legalCols.length == 0) {
            return evaluateBoard(col);
        }

        // Fail-soft: bestSoFar may end outside [a, b], and the loop stops as soon as it reaches b.
        int bestSoFar = -1000000;
        for (int i = 0; i < legalCols.length; i++) {
            col = legalCols[i];
            applyMove(col);
            // The window is negated and swapped because the child is scored for the other side.
            int val = -negamax(col, depth - 1, -b, -a);
            undoMove(col);

            if (val > bestSoFar)
                bestSoFar = val;

            if (bestSoFar >= b)
                break;
            if (bestSoFar > a)
                a = bestSoFar;
        }

        return bestSoFar;
    }

    /**
     * Walks four cells from (row, col), stepping dx rows and dy columns. oc counts player's
     * pieces, ec empty cells and e the other side's pieces. A window holding both colours matches
     * no case and scores 0. At NORMAL, two of player's pieces with two empties give -10. Callers
     * must keep all four cells on the board.
     */
    private int scoreWindow(int player, int row, int col, int dx, int dy) {
        int e = 0, len = 4;
        int oc = 0, ec = 0;

        for (int i = 0; i < len; i++) {
            byte cell = board[dx * i + row][dy * i + col];

            if (cell == player)
                oc++;
            else if (cell == 0)
                ec++;
            else
                e++;
        }

        int score = 0;
        if (oc == 4 && ec == 0)
            score = winScore;
        else if (e == 4 && ec == 0)
            score = -winScore;
        else if (oc == 3 && ec == 1)
            score = threeScore;
        else if (e == 3 && ec == 1)
            score = -threeScore;
        else if (oc == 2 && ec == 2)
            score = twoScore;
        else if (e == 2 && ec == 2)
            score = -twoScore;
        else if (oc == 1 && ec == 3)
            score = oneScore;
        else if (e == 1 && ec == 3)
            score = -oneScore;

        return score;
    }

    private void checkCancelled() throws InterruptedException {
        if (cancelled)
            throw new InterruptedException("AI cancel request received");
    }

    /**
     * Precondition: the column is not full. Each call must be undone by undoMove on the same
     * column, in reverse order of the calls.
     */
    private void applyMove(int col) {
        int row = columnHeights[col];
        board[row][col] = (byte) currentPlayer;

        columnHeights[col]++;
        currentPlayer = -currentPlayer;
        
        pieceCount++;
    }

    /**
     * The first pass counts the open columns to size the array and the second fills it in
     * ascending order, which is shuffled when randomized.
     */
    private int[] legalColumns() {
        int legalColumns = 0;
        for (int i = 0; i < columnHeights.length; i++) {
            if (columnHeights[i] < rows)
                ++legalColumns;
        }

        int[] lc = new int[legalColumns];
        int legals = 0;
        for (int i = 0; i < columnHeights.length; i++) {
            if (columnHeights[i] < rows) {
                lc[legals] = i;
                ++legals;
            }
        }

        if (randomized)
            shuffle(lc);

        return lc;
    }

    /**
     * With 7 columns, j runs from 0 to 3 in the horizontal and diagonal scans, which gives four
     * windows per row and direction. Down-right windows start at row 3 or above and step to lower
     * row indices.
     */
    private int evaluateBoard(int lastCol) {
        int score = 0;

        // Horizontal
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns - 3; j++) {
                score += scoreWindow(-currentPlayer, i, j, 0, 1);
            }
        }

        // Vertical
        for (int i = 0; i < rows - 3; i++) {
            for (int j = 0; j < columns; j++) {
                score += scoreWindow(-currentPlayer, i, j, 1, 0);
            }
        }

        // Up-right
        for (int i = 0; i < rows - 3; i++) {
            for (int j = 0; j < columns - 3; j++) {
                score += scoreWindow(-currentPlayer, i, j, 1, 1);
            }
        }

        // Down-right
        for (int i = rows - 1; i >= 3; i--) {
            for (int j = 0; j < columns - 3; j++) {
                score += scoreWindow(-currentPlayer, i, j, -1, 1);
            }
        }

        return score;
    }

    /**
     * Clears the top piece of col, so it only reverses the latest applyMove on that column.
     */
    private void undoMove(int col) {
        board[columnHeights[col] - 1][col] = 0;
        columnHeights[col]--;
        currentPlayer = -currentPlayer;

        pieceCount--;
    }

    /**
     * Fisher-Yates from the end. r ranges over 0..n-1 and includes i itself, so each ordering is
     * equally likely.
     */
    private void shuffle(int[] array) {
        int n = array.length;
        while (n > 1) {
            int i = n - 1;
            int temp = array[i];
            int r = (int) (Math.random() * n);
            array[i] = array[r];
            array[r] = temp;
            n--;
        }
    }

    /**
     * Sends a fraction in 0..1 and skips a zero denominator to avoid division by zero. searchRoot
     * reports 0 and then (i+1)/n after each root column.
     */
    private void reportProgress(int moves, int outOfMoves) {
        if (outOfMoves == 0)
            return;
        float progress = (float) moves / outOfMoves;
        if (progressListener != null)
            progressListener.setProgress(progress);
    }

    @Override
    public int play(GameState gameState, AiController progressListener) throws InterruptedException {
        // Keeps the listener for reportProgress. decideFromGame reads the position from the game
        // passed to the constructor.
        this.progressListener = progressListener;
        return decideFromGame();
    }

    @Override
    public void cancel() {
        // Only sets the flag. The running search throws InterruptedException at its next
        // checkCancelled.
        cancelled = true;
    }


    /**
     * Sets rows and columns first, which searchPosition and every search loop depend on.
     */
    public int decideFromGame() throws InterruptedException {
        rows = game.getRows();
        columns = game.getColumns();
        
        byte[][] newboard = new byte[rows][columns];
        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                GameState.Player cell = game.getCell(i, j);
                switch (cell) {
                    case PLAYER_1:
                        newboard[i][j] = 1;
                        break;
                    case PLAYER_2:
                        newboard[i][j] = -1;
                        break;
                    default:
                        newboard[i][j] = 0;
                        break;

                }
            }
        }
        
        // A local that shadows the field. searchPosition copies it into the field.
        int currentPlayer = game.getCurrentPlayer() == GameState.Player.PLAYER_1 ? 1 : -1;
        
        int[] columnHeights = new int[columns];
        for(int i = 0; i < columnHeights.length; i++) columnHeights[i] = game.getColumnHeight(i);
        
        return searchPosition(newboard, columnHeights, currentPlayer);
    }

    /**
     * Stores references to the given arrays and changes them during the search. rows and columns
     * must already be set, as decideFromGame does.
     */
    public int searchPosition(byte[][] board, int[] columnHeights, int currentPlayer) throws InterruptedException {
        this.board = board;
        this.columnHeights = columnHeights;
        this.currentPlayer = currentPlayer;
        this.pieceCount = 0;

        for (int i = 0; i < rows; i++) {
            for (int j = 0; j < columns; j++) {
                if (board[i][j] != 0) {
                    pieceCount++;
                }
            }
        }
        
        return searchRoot();
    }
}
