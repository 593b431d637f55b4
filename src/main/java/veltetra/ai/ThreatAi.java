/*
 * Picks a column for a four-in-a-row drop game, combining exact short-range threat checks with
 * alpha-beta negamax. decideFromGame builds a byte board, column heights and a column bonus table,
 * and searchPosition counts the pieces and calls findBestMove. findBestMove labels every legal
 * column with minimaxScore at 1 to 4 plies. EASY picks among those labels in pickEasyMove, while
 * other difficulties go to searchRoot, which takes an immediate win or block before running
 * negamax. Each search plays moves in place through applyMove and undoMove on the shared board,
 * columnHeights, currentPlayer and pieceCount, and isWinningMove checks only lines through the
 * last piece placed.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class ThreatAi implements AiPlayer {
    private enum Difficulty { BABY, EASY, NORMAL, HARD }
    
    /**
     * Negative for the same reason as in the window scoring: windows are counted for the side that
     * just moved, and the result is read for the side to move.
     */
    private static int normalThreeScore = -50;
    private static int normalTwoScore = -15;

    private static int easyThreeScore = -18;
    private static int easyTwoScore = -15;

    private static int babyThreeScore = -10;
    private static int babyTwoScore = -15;
    
    private int rows;

    private int columns;

    private byte[][] board;

    private int[] columnHeights;

    private int currentPlayer;
    
    private int pieceCount = 0;

    private int threatScore = normalThreeScore;
    private int twoScore = normalTwoScore;
    /**
     * Replaced in decideFromGame by an array with one entry per column. evaluateBoard indexes it
     * by the last column played.
     */
    private int[] columnBonus = new int[7];
    
    private volatile boolean cancelled = false;
    
    private AiController progressListener = null;    
    
    private int searchDepth;
    private Difficulty difficulty;

    private GameState game;
    private boolean randomized;

    /**
     * Difficulty follows the requested depth: 0 or less is BABY, 1 to 3 EASY, 4 NORMAL and 5 or
     * more HARD. When randomized, NORMAL and HARD shift each weight by nextInt(10) - 5, a value
     * from -5 to 4. threatScore then lands in -55..-46 and twoScore in -20..-11.
     */
    public ThreatAi(int searchDepth, GameState game, boolean randomized) {
        this.searchDepth = searchDepth;
        if (searchDepth <= 0) {
            difficulty = Difficulty.BABY;
            this.searchDepth = 1;
            twoScore = babyTwoScore;
            threatScore = babyThreeScore;
        } else if (searchDepth <= 3) {
            difficulty = Difficulty.EASY;
            this.searchDepth = 1;
            twoScore = easyTwoScore;
            threatScore = easyThreeScore;
        } else if (searchDepth <= 4) {
            difficulty = Difficulty.NORMAL;
            twoScore = normalTwoScore;
            threatScore = normalThreeScore;
            if (randomized) {
                Random r = new Random();
                twoScore = normalTwoScore + r.nextInt(10) - 5;
                threatScore = normalThreeScore + r.nextInt(10) - 5;
            }
        } else {
            difficulty = Difficulty.HARD;
            twoScore = normalTwoScore;
            threatScore = normalThreeScore;
            if (randomized) {
                Random r = new Random();
                twoScore = normalTwoScore + r.nextInt(10) - 5;
                threatScore = normalThreeScore + r.nextInt(10) - 5;
            }
        }
        this.game = game;
        this.randomized = randomized;
    }

    /**
     * If the move in col completed four, the side to move has lost. -(depth+1)*10000 grows with
     * remaining depth, so a loss found at depth 3 scores -40000 against -10000 at depth 0, and
     * after negation quicker wins rank higher. A full board returns 0. The win test comes before
     * the depth test, so leaves still detect wins.
     */
    private int negamax(int col, int depth, int a, int b) throws InterruptedException {
        checkCancelled();
        // Recognize winning position
        if (isWinningMove(col)) {
            return -(depth + 1) * 10000;
        } else if (depth == 0) {
            return evaluateBoard(col);
        }
        
        int[] legalCols = legalColumns();
        if (legalCols.length == 0) {
            return 0;
        }

        int bestSoFar = -1000000;
        for (int i = 0; i < legalCols.length; i++) {
            col = legalCols[i];
            applyMove(col);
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
     * Only threes and twos whose other cells are empty score here. Completed fours are caught by
     * isWinningMove in negamax, so a full window scores 0.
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
        if (oc == 3 && ec == 1)
            score = threatScore;
        else if (e == 3 && ec == 1)
            score = -threatScore;
        else if (oc == 2 && ec == 2)
            score = twoScore;
        else if (e == 2 && ec == 2)
            score = -twoScore;

        return score;
    }

    private void checkCancelled() throws InterruptedException {
        if (cancelled)
            throw new InterruptedException("AI cancel request received");
    }

    /**
     * Tries in order: a column scored 100, a block of the opponent's immediate win, a random pick
     * among columns scored 300 (each kept with 85% chance) or -400 (2% chance), then a zero-scored
     * column, then any legal column.
     */
    private int pickEasyMove(int[] scores) {
        List<Integer> cols = new ArrayList<Integer>(columns);
        int[] legal = legalColumns();
        Random rand = new Random();
        int move = 0;
        
        for (int i = 0; i < scores.length; i++) {
            if (scores[i] == 100) {
                return i;
            }
        }
        
        // Block a column where the opponent would win right away
        currentPlayer = -currentPlayer;
        boolean enemyWins = false;
        for (int i = 0; i < legal.length; i++) {
            move = legal[i];
            applyMove(move);
            enemyWins = isWinningMove(move);
            undoMove(move);
            if (enemyWins)
                break;
        }
        currentPlayer = -currentPlayer;
        if (enemyWins)
            return move;
        
        for (int i = 0; i < legal.length; i++) {
            move = legal[i];
            int threat = scores[move];
            // 300 means every opponent reply lets this side win on its next move. -400 means the
            // opponent can force a win.
            if (threat == 300 && rand.nextFloat() > 0.15f)  {
                cols.add(move);
            } else if (threat == -400 && rand.nextFloat() < 0.02f) {
                cols.add(move);
            }
        }

        if (cols.isEmpty()) {
            int emptyCols = 0;
            for (int i = 0; i < legal.length; i++) {
                if (scores[legal[i]] == 0)
                    emptyCols++;
            }
            // Edge columns 0 and columns-1 are skipped while more than four legal columns score 0.
            // With five such columns including column 0, column 0 is left out.
            boolean edgeAllowed = emptyCols <= 4;
            
            for (int i = 0; i < legal.length; i++) {
                int col = legal[i];
                if (scores[col] == 0) {
                    if (edgeAllowed || (col != 0 && col != columns - 1)) {
                        cols.add(col);
                    }
                }
            }
        }

        if (!cols.isEmpty()) {
            return cols.get(rand.nextInt(cols.size()));
        }

        return legal[rand.nextInt(legal.length)];
    }
    
    /**
     * Reads the top piece of col, so it must run right after applyMove(col) and before undoMove.
     * It tests the four line axes through that cell.
     */
    private boolean isWinningMove(int col) {
        int row = columnHeights[col] - 1;
        byte cell = board[row][col];

        // Check horizontal
        if (hasFourInLine(row, col, cell, 0, 1))
            return true;

        // Check vertical
        if (hasFourInLine(row, col, cell, 1, 0))
            return true;

        // Check up-right
        if (hasFourInLine(row, col, cell, 1, 1))
            return true;

        // Check up-left
        if (hasFourInLine(row, col, cell, 1, -1))
            return true;

        return false;
    }

    /**
     * Counts matching cells outward in one direction from the placed piece (c starts at 1 for it).
     * When blocked, it restarts once from the origin in the opposite direction. With two matches
     * to the left and one to the right, c reaches 4 and the method returns true.
     */
    private boolean hasFourInLine(int row, int col, byte cell, int dx, int dy) {
        int x = row, y = col, c = 1;
        boolean step = false;
        while (true) {
            x += dx;
            y += dy;

            if (x < 0 || y < 0 || x >= rows || y >= columns || board[x][y] != cell) {
                if (step)
                    return false;

                // dx and dy are parameters, so reversing them changes only this call.
                dx = -dx;
                dy = -dy;
                x = row;
                y = col;
                step = true;
            } else {
                if (++c == 4)
                    return true;
            }
        }
    }
    
    /**
     * Deepens the horizon from 1 to 4 plies. A column keeps its first non-zero label, so a column
     * scored 100 at lookahead 1 is not recomputed later. Only EASY uses the labels.
     */
    private int findBestMove() throws InterruptedException {
        checkCancelled();
        reportProgress(0, 1);
        int[] scores = new int[columns];
        for (int lookahead = 1; lookahead <= 4; lookahead++) {
            int[] newScores = computeScores(lookahead, scores);
            for (int col = 0; col < columns; col++) {
                if (scores[col] == 0)
                    scores[col] = newScores[col];
            }
        }

        if (difficulty == Difficulty.EASY) {
            return pickEasyMove(scores);
        } else {
            return searchRoot();
        }
    }

    /**
     * Only legal columns still scored 0 are searched. The others stay 0 in newScores, and the
     * caller ignores them because it keeps non-zero labels.
     */
    private int[] computeScores(int lookahead, int[] scores) throws InterruptedException {
        checkCancelled();
        int[] newScores = new int[columns];
        int[] legal = legalColumns();
        for (int i = 0; i < legal.length; i++) {
            int col = legal[i];
            if (scores[col] == 0) {
                applyMove(col);
                newScores[col] = minimaxScore(col, 1, lookahead, false);
                undoMove(col);
            }
        }
        return newScores;
    }

    /**
     * Returns 100*level when the last move won, 0 at the horizon, and otherwise the minimum over
     * replies of the negated child score. At the root, 100 means an immediate win, -200 a winning
     * reply for the opponent, 300 a win after every reply and -400 a forced opponent win. Every
     * value is 0 or a multiple of 100, so the sentinel -1 never collides with a real score.
     */
    private int minimaxScore(int col, int level, int maxLevel, boolean maximize) throws InterruptedException {
        if (level <= 0)
            throw new IllegalStateException("currentDepth must be greater than 0");

        checkCancelled();
        if (isWinningMove(col))
            return 100 * level;
        if (level == maxLevel)
            return 0;

        int bestScore = -1;
        int[] legal = legalColumns();
        for (int i = 0; i < legal.length; i++) {
            col = legal[i];
            applyMove(col);
            int enemyScore = -minimaxScore(col, level + 1, maxLevel, !maximize);
            undoMove(col);

            if (bestScore == -1 || enemyScore < bestScore)
                bestScore = enemyScore;
        }

        // A node with no legal replies, meaning a full board, scores 0.
        if (bestScore != -1)
            return bestScore;

        return 0;
    }

    private void applyMove(int col) {
        int row = columnHeights[col];
        board[row][col] = (byte) currentPlayer;

        columnHeights[col]++;
        currentPlayer = -currentPlayer;
        
        pieceCount++;
    }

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

        // On 7 columns, a last move in column 3 adds -4 for the side to move, which is +4 for the
        // side that played it after negation.
        score += columnBonus[lastCol];
        
        return score;
    }

    private void undoMove(int col) {
        board[columnHeights[col] - 1][col] = 0;
        columnHeights[col]--;
        currentPlayer = -currentPlayer;

        pieceCount--;
    }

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
     * Before searching, it returns the centre on an empty 7-column board. It then returns any
     * column that wins at once, and then any column where the opponent would win at once, to block
     * it.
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
        if (columns == 7 && pieceCount == 0)
            return 3;
        
        for (int i = 0; i < legalCols.length; i++) {
            int col = legalCols[i];
            applyMove(col);
            if (isWinningMove(col))
                return col;
            undoMove(col);
        }
        
        // Flipped so that the drops below are the opponent's pieces. The flip is undone after the
        // loop when no block is found.
        currentPlayer = -currentPlayer;
        for (int i = 0; i < legalCols.length; i++) {
            int col = legalCols[i];
            applyMove(col);
            if (isWinningMove(col))
                return col;
            undoMove(col);
        }
        currentPlayer = -currentPlayer;

        // Depth selection mirrors the other search: the field is saved, changed for this call and
        // restored at the end, deepening when few columns stay legal or limiting depth on boards
        // of 9 or more columns.
        int tempDepth = searchDepth;
        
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
        // Starts below any negamax value so the first legal column is always taken. The strict >
        // keeps the earliest of tied columns in the possibly shuffled order.
        int bestScore = -2000000;
        for (int i = 0; i < legalCols.length; i++) {
            int col = legalCols[i];

            applyMove(col);
            // The root move is already applied, so negamax covers searchDepth + 1 plies in all.
            // Its result is negated to score the move for this side.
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

    private void reportProgress(int moves, int outOfMoves) {
        if (outOfMoves == 0)
            return;
        float progress = (float) moves / outOfMoves;
        if (progressListener != null)
            progressListener.setProgress(progress);
    }


    @Override
    public int play(GameState gameState, AiController progressListener) throws InterruptedException {
        this.progressListener = progressListener;
        return decideFromGame();
    }

    @Override
    public void cancel() {
        cancelled = true;
    }


    public int decideFromGame() throws InterruptedException {
        rows = game.getRows();
        columns = game.getColumns();
        
        // Seven columns get a tapered bonus peaking at the centre. Other widths favour only index
        // columns/2; 9 columns give -4 to column 4. Values are negative because they are read for
        // the side to move after the mover's drop.
        columnBonus = new int[columns];
        if (columns == 7) {
            columnBonus[0] = -1;
            columnBonus[1] = -2;
            columnBonus[2] = -3;
            columnBonus[3] = -4;
            columnBonus[4] = -3;
            columnBonus[5] = -2;
            columnBonus[6] = -1;
        } else {
            columnBonus[columns / 2] = -4;
        }
        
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
     * Keeps references to the given arrays and changes them during the search. rows, columns and
     * columnBonus must already be set, as decideFromGame does.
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
        
        return findBestMove();
    }
}
