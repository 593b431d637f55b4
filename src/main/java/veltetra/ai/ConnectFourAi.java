/*
 * Chooses a Connect Four column for the side to move by copying the game's grid into a byte board
 * of 1, -1 and 0 and running a depth-limited negamax alpha-beta search over it. computeMove builds
 * the board, column heights and column bias, search counts discs and stores the arrays in shared
 * fields, and chooseMove checks for an immediate win, notes an opponent threat, picks a depth and
 * scores every root move. makeMove and undoMove change board, columnHeights, discCount and
 * currentPlayer in place, so they must be called in matched pairs to bring the shared state back
 * to the root position. Move numbers below columns drop a disc, and move numbers from columns up
 * pop the bottom disc of column move minus columns. Difficulty sets the depth, the window weights
 * and the random openings, and a volatile flag lets another thread stop the search.
 */
package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.Random;

public class ConnectFourAi implements AiPlayer {

    /**
     * Window weights for three or two of one side's discs with the rest empty. They are negative
     * because evaluatePosition counts windows for the side that just moved while alphaBeta returns
     * scores for the side to move, so the parent's negation turns them into bonuses.
     */
    private static int defaultThreeScore = -50;
    private static int defaultTwoScore = -15;
    private static int easyThreeScore = -18;
    private static int easyTwoScore = -15;
    private static int babyThreeScore = -10;
    private static int babyTwoScore = -15;

    /**
     * Search depth in plies handed to alphaBeta; chooseMove may raise or lower it for one search
     * and then restores it.
     */
    private int level;
    private Difficulty difficulty;
    private GameState game;

    private int rows;
    private int columns;

    /**
     * Indexed [row][column] with row 0 at the bottom: makeMove fills row columnHeights[c] and
     * pop-outs remove row 0.
     */
    private byte[][] board;
    /**
     * Disc count per column, which is also the row index of the next free cell.
     */
    private int[] columnHeights;
    /**
     * Side to move, 1 or -1; every makeMove and undoMove negates it.
     */
    private int currentPlayer;
    private int discCount = 0;
    private int threeScore = defaultThreeScore;
    private int twoScore = defaultTwoScore;
    private boolean shuffleMoves;
    /**
     * Added to the leaf score of the drop that led to it; computeMove replaces this array to match
     * the grid width.
     */
    private int[] columnBias = new int[7];
    /**
     * Volatile so that a cancel from another thread is seen by checkCancelled inside the search
     * loop.
     */
    private volatile boolean cancelled = false;

    private AiController progressListener = null;

    /**
     * Levels map to BABY (0 or less), EASY (1 to 3), NORMAL (4) and HARD (5 or more).
     */
    public ConnectFourAi(int level, GameState game, boolean shuffleMoves) {

        // BABY and EASY search to depth 1, NORMAL to depth 4, and HARD to the given level.
        this.level = level;
        if(level<=0) {
            this.difficulty = Difficulty.BABY;
            this.level = 1;
            this.twoScore = babyTwoScore;
            this.threeScore = babyThreeScore;
        } else if(level<=3) {
            this.difficulty = Difficulty.EASY;
            this.level = 1;
            this.twoScore = easyTwoScore;
            this.threeScore = easyThreeScore;
        } else if(level<=4) {
            this.difficulty = Difficulty.NORMAL;
            this.twoScore = defaultTwoScore;
            this.threeScore = defaultThreeScore;
            if(shuffleMoves){
                Random r = new Random();
                // nextInt(10)-5 lies between -5 and 4, so twoScore ends up between -20 and -11 and
                // threeScore between -55 and -46.
                this.twoScore = defaultTwoScore+r.nextInt(10)-5;
                this.threeScore = defaultThreeScore+r.nextInt(10)-5;
            }
        } else {
            this.difficulty = Difficulty.HARD;
            this.twoScore = defaultTwoScore;
            this.threeScore = defaultThreeScore;
            if(shuffleMoves){
                Random r = new Random();
                this.twoScore = defaultTwoScore+r.nextInt(10)-5;
                this.threeScore = defaultThreeScore+r.nextInt(10)-5;
            }
        }

        this.game = game;
        this.shuffleMoves = shuffleMoves;
    }

    @Override
    public int play(GameState game, AiController aiController) throws InterruptedException {
        // The position is read from the game given to the constructor, not from this call's
        // argument.
        progressListener = aiController;
        return computeMove();
    }

    @Override
    public void cancel() {
        // Once set, every later checkCancelled call throws, which unwinds the whole search.
        cancelled = true;
    }

    public int computeMove() throws InterruptedException {

        this.rows = game.getRows();
        this.columns = game.getColumns();
        // Each call builds a fresh bias array sized to the current grid width, so a grid of
        // another width cannot index past it.
        columnBias = new int[columns];

        if(columns==7) {
            columnBias[0] = -1;
            columnBias[1] = -2;
            columnBias[2] = -3;
            columnBias[3] = -4;
            columnBias[4] = -3;
            columnBias[5] = -2;
            columnBias[6] = -1;
        } else {
            // On other widths only the middle column gets a bias, for example column 4 of 9.
            columnBias[columns / 2] = -4;
        }

        // PLAYER_1 becomes 1, PLAYER_2 becomes -1 and any other cell becomes 0, so a disc's owner
        // can be tested by comparing it with currentPlayer.
        byte[][] board = new byte[rows][columns];
        for(int i=0;i<rows;i++) {
            for(int j=0;j<columns;j++) {
                switch(game.getCell(i,j)){
                    case PLAYER_1:
                        board[i][j] = 1;
                        break;
                    case PLAYER_2:
                        board[i][j] = -1;
                        break;
                    default:
                        board[i][j] = 0;
                }
            }
        }

        int currentPlayer = -1;
        if(game.getCurrentPlayer() == GameState.Player.PLAYER_1) {
            currentPlayer = 1;
        }

        int[] columnHeights = new int[columns];
        for(int i=0;i<columnHeights.length;i++) {
            columnHeights[i] = game.getColumnHeight(i);
        }

        return search(board, columnHeights, currentPlayer);
    }

    /**
     * Stores the arrays in fields and works on them in place, so callers see them modified while
     * the search runs.
     */
    public int search(byte[][] board, int[] columnHeights, int currentPlayer) throws InterruptedException {
        this.board = board;
        this.columnHeights = columnHeights;
        this.currentPlayer = currentPlayer;
        this.discCount = 0;

        for(int i=0;i<rows;i++){
            for(int j=0;j<columns;j++){
                if (board[i][j] != 0) {
                    discCount++;
                }
            }
        }

        return chooseMove();
    }

        private int chooseMove() throws InterruptedException {
        checkCancelled();

        reportProgress(0, 1);
        // Computed for the root side before any player flip; the threat scan below reuses this
        // same list.
        int[] moves = legalMoves();

        // Random opening moves on the easiest difficulties
        if((difficulty == Difficulty.EASY || difficulty == Difficulty.BABY) && (discCount == 0 || discCount == 1)) {
            Random random = new Random();
            return random.nextInt(columns);
        }

        if(difficulty == Difficulty.BABY && (discCount == 2 || discCount == 3)) {
            Random random = new Random();
            return random.nextInt(columns);
        }

        // Return the center column on first move for 7-column grids
        if(columns == 7 && discCount == 0) {
            return 3;
        }

        // Check if a move wins immediately
        for(int i=0;i<moves.length;i++) {
            int move = moves[i];
            // After makeMove the mover is -currentPlayer, which is why that value is passed as the
            // player to test.
            makeMove(move);
            if(isWinningMove(move, (byte)(-currentPlayer))) {
                return move;
            }
            undoMove(move);
        }

        // Check what the opponent can do
        currentPlayer = -currentPlayer;
        int opponentsProblemMove = -1;
        // currentPlayer now holds the opponent, so makeMove drops the opponent's disc. Pop-outs
        // are skipped because the list holds the root side's pop-outs, and the scan stops at the
        // first winning column found.
        for(int i=0;opponentsProblemMove==-1&&i<moves.length;i++) {
            int move = moves[i];
            if(move < columns) { // Check only what opponent can do using regular moves (no pop-outs)
                makeMove(move);
                if(isWinningMove(move, (byte)(-currentPlayer))) {
                    opponentsProblemMove = move;
                }
                undoMove(move);
            }
        }

        // Restore the current player
        currentPlayer = -currentPlayer;

        // Make decent alpha-beta search
        int savedLevel = level;

        // Only reached when level is 6 or more. Depth is capped by board width and raised to
        // 8 when only 2–4 moves are available.
        if(level >= 6) {
            if(columns <= 7) {
                level = 6;
            } else {
                level = 5;
            }

            // With two to four moves left, the tree is narrow enough to search to depth 8.
            if(moves.length == 2) {
                level = 8;
            } else if(moves.length == 3) {
                level = 8;
            } else if(moves.length == 4) {
                level = 8;
            }
        }

        // On grids nine or more wide these overrides take precedence. For example, HARD with five
        // moves searches to depth 6, and with seven or more moves it searches to depth 3.
        if(columns >= 9 && difficulty == Difficulty.EASY)
            level = 1;
        if(columns >= 9 && difficulty == Difficulty.NORMAL)
            level = 2;
        if(columns >= 9 && difficulty == Difficulty.HARD) {
            level = 3;

            if(moves.length == 2) {
                level = 8;
            } else if(moves.length == 3) {
                level = 8;
            } else if(moves.length == 4) {
                level = 6;
            } else if(moves.length == 5) {
                level = 6;
            } else if(moves.length == 6) {
                level = 4;
            }
        }

        int[] values = new int[moves.length];
        int bestMove = -1;
        // Starts below any score alphaBeta can return, so the first move examined always becomes
        // bestMove. With no moves at all, -1 is returned.
        int bestValue = -2000000;

        for(int i=0;i<moves.length;i++) {
            int move = moves[i];
            makeMove(move);
            // Negamax: the child's score is counted for the opponent, so it is negated, and the
            // window is the full -1000000 to 1000000.
            int value = -alphaBeta(move, level, -1000000, 1000000);
            values[i] = value;
            undoMove(move);

            // Strict comparison keeps the earliest of equally scored moves, so shuffling decides
            // ties.
            if(value > bestValue) {
                bestMove = move;
                bestValue = value;
            }

            reportProgress(i + 1, moves.length);
        }

        // Restored so that the next call starts again from the constructor's depth.
        level = savedLevel;

        if(isTerminalChoice(moves, values) && opponentsProblemMove >= 0) {
            // Every move loses anyway, so at least block the opponent's immediate win
            return opponentsProblemMove;
        }

        return bestMove;
    }

    /**
     * True when at least two moves exist, every score is negative, at least one move is a drop,
     * each later drop scores exactly values[0] and no later pop-out scores above it. For example,
     * drops scored {-30000, -30000, -30000} return true.
     */
    private boolean isTerminalChoice(int[] moves, int[] values) {
        if(moves.length < 2)
            return false;
        boolean allNegative = true;
        for(int v : values)
            if(v >= 0)
                allNegative = false;
        if(!allNegative)
            return false;

        boolean allPop = true;
        for(int m : moves)
            if(m < columns)
                allPop = false;
        if(allPop)
            return false;

        int firstValue = values[0];
        for(int i=1;i<moves.length;i++) {
            int value = values[i];
            boolean pop = moves[i] >= columns;

            // Regular moves must all have the same score
            if(!pop && value != firstValue)
                return false;

            // Pop-outs must not score better than the first move
            if(pop && value > firstValue)
                return false;
        }

        // Found terminal choice
        return true;
    }

    /**
     * Called right after makeMove(move). It returns a score for currentPlayer, the side to move,
     * and a and b bound the window from that side's point of view.
     */
    private int alphaBeta(int move, int level, int a, int b) throws InterruptedException {
        checkCancelled();

        // More depth left means a quicker result. At depth 4 this returns -50000, which the parent
        // turns into 50000. A win two plies deeper returns only 30000, so faster wins and slower
        // losses are preferred.
        if(isWinningMove(move, (byte)(-currentPlayer))) {
            return -10000 * (level + 1);
        }

        // A drop never matches here because its top disc belongs to the mover, but a pop-out can
        // shift the other side's discs into a line of four.
        if(isWinningMove(move, (byte)(currentPlayer))) {
            return 10000 * (level + 1);
        }

        // evaluatePosition scores the board for the mover, and because its weights are negative
        // the result reads correctly for the side to move.
        if(level == 0) {
            return evaluatePosition(move);
        }

        int[] moves = legalMoves();

        // A position with no legal move is a draw and scores 0.
        if(moves.length == 0) {
            // No legal moves left
            return 0;
        }

        int value, best = -1000000;
        for(int i=0;i<moves.length;i++) {
            int move2 = moves[i];
            makeMove(move2);
            value = -alphaBeta(move2, level-1, -b, -a);
            undoMove(move2);

            if(value > best) {
                best = value;
            }
            // Beta cutoff: the opponent already has a better option elsewhere, so the remaining
            // siblings cannot change the parent's choice.
            if(best >= b) {
                return best;
            }
            if(best > a) {
                a = best;
            }
        }
        return best;
    }

    /**
     * Sums every four-cell window on the board: horizontal, vertical and both diagonals.
     */
    private int evaluatePosition(int move) {
        int value = 0;

        for(int row=0;row<rows;row++) {
            for(int col=0;col<columns-3;col++) {
                value += evaluateWindow(-currentPlayer, row, col, 0, 1);
            }
        }
        for(int row=0;row<rows-3;row++) {
            for(int col=0;col<columns;col++) {
                value += evaluateWindow(-currentPlayer, row, col, 1, 0);
            }
        }
        for(int row=0;row<rows-3;row++) {
            for(int col=0;col<columns-3;col++) {
                value += evaluateWindow(-currentPlayer, row, col, 1, 1);
            }
        }
        // Starts from row 3 upward so that the window stepping down by one row per cell stays at
        // row 0 or above.
        for(int row=rows-1;row>=3;row--) {
            for(int col=0;col<columns-3;col++) {
                value += evaluateWindow(-currentPlayer, row, col, -1, 1);
            }
        }

        // Pop-out moves get no column bias.
        if(move < columns) {
            value += columnBias[move];
        }

        return value;
    }

    /**
     * Mixed windows that hold both sides' discs, and windows with a single disc, score 0. For
     * example, with player 1 the window [1, 1, 1, 0] returns threeScore and [-1, -1, 0, 0] returns
     * -twoScore.
     */
    private int evaluateWindow(int player, int rowStart, int colStart, int rowIncrement, int colIncrement) {
        int numPlayer = 0;
        int numEmpty = 0;
        int numOpponent = 0;
        for(int i=0;i<4;i++) {
            byte c = board[rowStart + i*rowIncrement][colStart + i*colIncrement];
            if(c == player) {
                numPlayer++;
            } else if(c == 0) {
                numEmpty++;
            } else {
                numOpponent++;
            }
        }

        if(numPlayer == 3 && numEmpty == 1) {
            return threeScore;
        }

        if(numOpponent == 3 && numEmpty == 1) {
            return -threeScore;
        }

        if(numPlayer == 2 && numEmpty == 2) {
            return twoScore;
        }

        if(numOpponent == 2 && numEmpty == 2) {
            return -twoScore;
        }

        return 0;
    }

    /**
     * For a drop only the disc that was just placed can complete a line. A pop-out shifts the
     * whole column down, so every row of that column is checked in all four directions.
     */
    private boolean isWinningMove(int column, byte player) {
        if(column >= columns) {
            column = column % columns;
            for(int row=0;row<rows;row++) { // Check all discs in column
                if(hasLineOfFour(row, column, player, 0, 1)) {
                    return true;
                }
                if(hasLineOfFour(row, column, player, 1, 0)) {
                    return true;
                }
                if(hasLineOfFour(row, column, player, 1, 1)) {
                    return true;
                }
                if(hasLineOfFour(row, column, player, 1, -1)) {
                    return true;
                }
            }
        } else {
            // The new disc sits one row below the updated height.
            int row = columnHeights[column] - 1;
            if(hasLineOfFour(row, column, player, 0, 1)) {
                return true;
            }
            if(hasLineOfFour(row, column, player, 1, 0)) {
                return true;
            }
            if(hasLineOfFour(row, column, player, 1, 1)) {
                return true;
            }
            if(hasLineOfFour(row, column, player, 1, -1)) {
                return true;
            }
        }
        return false;
    }

    private void checkCancelled() throws InterruptedException {
        if(cancelled) {
            throw new InterruptedException("AI cancel request received");
        }
    }

    /**
     * Counts the start disc, walks away from it in one direction, then walks from the start again
     * in the opposite direction. For example, with discs at columns 2 to 5 and a start at column
     * 3, moving right reaches 4 and 5 for a count of 3, then the left walk reaches 2 for a count
     * of 4, so it returns true.
     */
    private boolean hasLineOfFour(int row, int col, byte player, int rowIncrement, int colIncrement) {
        byte centerDisc = board[row][col];
        if(centerDisc != player) {
            return false;
        }

        int discsInRow = 1;

        int checkRow = row;
        int checkCol = col;
        boolean swappedIncrement = false;
        while(true) {
            checkRow += rowIncrement;
            checkCol += colIncrement;
            if(checkRow < 0 || checkCol < 0 || checkRow >= rows || checkCol >= columns || board[checkRow][checkCol] != player) {
                // The increments are local copies, so flipping them here does not affect the
                // caller.
                if(!swappedIncrement) {
                    // Reverse the direction and restart from the starting disc
                    rowIncrement *= -1;
                    colIncrement *= -1;
                    checkRow = row;
                    checkCol = col;
                    swappedIncrement = true;
                } else {
                    return false;
                }
            } else {
                discsInRow++;
                if(discsInRow == 4) {
                    return true;
                }
            }
        }
    }

    /**
     * The popped disc's owner is not recorded; undoMove rebuilds it from currentPlayer.
     */
    private void makeMove(int column) {
        if(column >= columns) {
            column = column % columns;

            if(columnHeights[column] == 0) {
                throw new IllegalStateException("Cannot pop out a disc in empty column");
            }

            // Shifts every disc in the column down one row and clears the top cell.
            for(int row=0;row<rows-1;row++) {
                board[row][column] = board[row+1][column];
            }
            board[rows-1][column] = 0;
            columnHeights[column]--;
            discCount--;
        } else {
            int colHeight = columnHeights[column];
            if(colHeight == rows) {
                throw new IllegalStateException("Cannot put a disc in full column");
            }
            board[colHeight][column] = (byte)currentPlayer;
            columnHeights[column]++;
            discCount++;
        }

        currentPlayer = -currentPlayer;
    }

    /**
     * Must undo the latest move with currentPlayer still as makeMove left it.
     */
    private void undoMove(int column) {
        if(column >= columns) {
            column = column % columns;

            if(columnHeights[column] == rows) {
                throw new IllegalStateException("Cannot undo a pop out in full column");
            }

            for(int row=rows-1;row>0;row--) {
                board[row][column] = board[row-1][column];
            }
            // After makeMove the mover is -currentPlayer, and legalMoves offers pop-outs only of
            // the mover's own bottom discs, so this restores the right owner. The top cell that
            // the shift overwrites was empty because the column was not full.
            board[0][column] = (byte)(-currentPlayer);

            columnHeights[column]++;
            discCount++;
        } else {
            if(columnHeights[column] == 0) {
                throw new IllegalStateException("Cannot undo a disc in empty column");
            }
            board[columnHeights[column]-1][column] = 0;
            columnHeights[column]--;
            discCount--;
        }

        currentPlayer = -currentPlayer;
    }

    /**
     * Drops come first, then pop-outs encoded as column plus columns; on seven columns, popping
     * column 2 is move 9. A pop-out is offered for each column whose bottom disc belongs to the
     * side to move.
     */
    private int[] legalMoves() {

        int normalMoves = 0;
        for(int i=0;i<columnHeights.length;i++) {
            if(columnHeights[i] < rows) {
                normalMoves++;
            }
        }

        int popOutMoves = 0;
        for(int i=0;i<columns;i++) {
            if(board[0][i] == currentPlayer) {
                popOutMoves++;
            }
        }

        int[] moves = new int[normalMoves + popOutMoves];

        int mi = 0;
        for(int i=0;i<columnHeights.length;i++) {
            if(columnHeights[i] < rows) {
                moves[mi++] = i;
            }
        }

        for(int i=0;i<columns;i++) {
            if(board[0][i] == currentPlayer) {
                moves[mi++] = i + columns;
            }
        }

        if(shuffleMoves) {
            shuffle(moves);
        }

        return moves;
    }

    /**
     * Fisher-Yates shuffle from the end: each slot i-1 swaps with a random index from 0 to i-1.
     */
    private void shuffle(int[] array) {
        for(int i=array.length;i>1;i--) {
            int lastIndex = i - 1;
            int tmp = array[lastIndex];
            int randomIndex = (int)(Math.random() * i);
            array[lastIndex] = array[randomIndex];
            array[randomIndex] = tmp;
        }
    }

    private void reportProgress(int progress, int total) {
        // A zero total or a missing listener skips the report. Progress is a fraction from 0 to 1,
        // for example 3 of 7 root moves gives about 0.43.
        if(total != 0 && progressListener != null) {
            float progressPercentage = (float)progress / (float)total;
            progressListener.setProgress(progressPercentage);
        }
    }

    private enum Difficulty{
        BABY,
        EASY,
        NORMAL,
        HARD;
    }

}
