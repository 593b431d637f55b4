package veltetra.ai;

import com.syneza.veltetra.GameState;
import java.util.Arrays;
import java.util.Random;

/**
 * Computer player that picks a column by negamax search, then may miss wins or play losing moves
 * on purpose according to the difficulty.
 */
public class MinimaxPlayer implements AiPlayer {
    
    // Difficulty enum
    public static enum Difficulty {
        BABY, EASY, NORMAL, ADVANCED, HARD
    }
    
    // Difficulty rules enum
    private static enum Rule {
        // Cases where the computer may miss an immediate win or block
        MISSING_IMMEDIATE_WIN_OVER_LOSE_CHANCES,
        MISSING_IMMEDIATE_WIN,
        MISSING_IMMEDIATE_LOSE,
        // Cases where the computer should "miss" a win in...
        MISSING_WIN_IN_ONE,
        MISSING_WIN_IN_TWO,
        MISSING_WIN_IN_THREE,
        MISSING_WIN_IN_FOUR,
        MISSING_WIN_IN_FIVE_OR_MORE,
        // Cases where the computer should play bad on purpose to lose in... (same criteria as above)
        PLAY_BAD_LOSE_AFTER_ONE,
        PLAY_BAD_LOSE_AFTER_TWO,
        PLAY_BAD_LOSE_AFTER_THREE,
        PLAY_BAD_LOSE_AFTER_FOUR,
        PLAY_BAD_LOSE_AFTER_FIVE_OR_MORE,
        // Heuristic advantages (applied during position evaluation)
        HEURISTIC_GIVE_OPPONENT_GOOD_HOLES,
        HEURISTIC_GIVE_OPPONENT_MORE_SPACE,
        HEURISTIC_GIVE_OPPONENT_ADVANTAGE_BOOST
    }
    
    // Column evaluation container for final loop in first level of minimax
    // Will be used to determine the lowest distance of win/lose
    private class ColumnScore {
        
        final int column;
        final int score;
        final int depth;
        final boolean isWin;
        final boolean isLoss;
        final boolean isForced;
        final int minSteps;
        
        /**
         * The depth argument must be the breadth the search used, because terminal scores scale by
         * (breadth - plyCount + 1). For example, with breadth 8, a win found at ply 2 scores 7 *
         * 10000000, and minSteps comes back as 8 + 1 - 7 = 2.
         */
        public ColumnScore(int depth, int column, int score) {
            this.column = column;
            this.score = score;
            this.depth = depth;
            
            // Bands: |score| >= 10000000 is a win or loss, 10000..9999999 is a forced or drawn
            // line, and anything smaller is a plain heuristic score.
            isWin = score >= 10000000;
            isLoss = score <= -10000000;
            // Forced branch has less score than win or lose
            isForced = !isWin && !isLoss && (score >= 10000 || score <= -10000);
            
            // Compute the min steps to win (positive score) or lose (negative score)
            // from the depth multiplier contained in the score
            if(isWin) {
                // Integer division drops the extra from a multiplier, so minSteps is the ply at
                // which the game ended, counted from the position after this column was played.
                minSteps = this.depth + 1 - score / 10000000;
            } else if(isLoss) {
                minSteps = this.depth + 1 - score / -10000000;
            } else if(isForced) {
                minSteps = this.depth + 1 - score / (score >= 0 ? 10000 : -10000);
            } else {
                minSteps = -1; // Undefined, unknown steps to win/lose
            }
        }
        
        @Override
        public String toString() {
            return String.format("Col: %d, Score: %d, W: %s, L: %s, D: %s, Min steps: %d, Depth: %d",
                    column, score, isWin, isLoss, isForced, minSteps, depth);
        }
    }
    
    // Difficulty caused depth and breadth
    private class SearchParams {
        
        // Depth
        int depth;
        // Breadth (with the maximum quantity of branches to extend)
        int breadth;
        // Use heurstic score when not finding win/lose
        boolean heuristicEnabled;
    }
         
    // The difficulty
    private final Difficulty difficulty;
    // Copy of the game status
    private final GameState board;
    // Total cells in the board
    private int cellTotal;
    // Total columns in the board
    private int columnCount; 
    // Column preference weights
    private int[] columnWeights;
    // Own player's identifier
    private GameState.Player ownPlayer;  
    // Randomize move order and heuristic weights
    private final boolean randomizeMoves;

    // Statistics for evaluation
    private int nodeCount;
    private int extensionCount;
    private int evalCount;
    
    // Cancellation flag
    private volatile boolean cancelRequested = false;
    
    // Controller interface to receive progress
    private AiController progressListener = null;
    
    // Random source for difficulty rules and weights
    private final Random random;
    public boolean verbose = false; 
    
    // Heuristic advantage
    public int advantageWeight = 1;

    // Heuristic weights
    public int spaceWeight = 40;
    public int goodHoleWeight = 25;
    
    /**
     * The board is copied here and every search runs on this copy.
     */
    public MinimaxPlayer(Difficulty difficulty, GameState b, boolean randomizeMoves) {

        this.difficulty = difficulty;
        this.board = b.copy();
        this.randomizeMoves = randomizeMoves;   
        this.random = new Random();
        
        if(randomizeMoves) {
            // Randomized ranges: goodHoleWeight 15..34, spaceWeight 40..49, advantageWeight 1..3.
            goodHoleWeight = random.nextInt(20) + 15;
            spaceWeight = random.nextInt(10) + 40;
            advantageWeight = random.nextInt(3) + 1;
        }
    }
    
    /**
     * The flag is never cleared, so after cancel() every later search throws at once.
     */
    private void checkCancelled() throws InterruptedException {
        if(cancelRequested) throw new InterruptedException("AI cancel request received");
    }

    /**
     * Fields not set for a difficulty stay at 0 and false.
     */
    private SearchParams buildParams(int legalColumns, Difficulty difficulty) {

        SearchParams result = new SearchParams();

        if(difficulty == Difficulty.BABY) {
            result.depth = 3;
            result.breadth = 8;
            result.heuristicEnabled = true;
        } 
        
        if(difficulty == Difficulty.EASY) {
            result.depth = 3;
            result.breadth = 8;
            result.heuristicEnabled = true;
        } 
        
        if(difficulty == Difficulty.NORMAL || difficulty == Difficulty.ADVANCED) {
            result.depth = difficulty == Difficulty.NORMAL ? 3 : 4;
            result.breadth = 8;
            result.heuristicEnabled = true;
            
            // Fewer legal columns means a narrower tree, so the search can go deeper. Five to
            // seven legal columns keep the base values.
            if(legalColumns == 2) {
                result.depth = 10;
                result.breadth = 10;
            } else if(legalColumns == 3) {
                result.depth = 7;
                result.breadth = 10;
            } else if(legalColumns == 4) {
                result.depth = 5;
                result.breadth = 10;
            } else if(legalColumns >= 8) {
                result.depth = 3;
                result.breadth = 6;
            }
        } 
        
        if(difficulty == Difficulty.HARD) {
            
            result.depth = 5; 
            result.breadth = 10;
            result.heuristicEnabled = true;
            
            if(legalColumns == 2) {
                result.depth = 14;
                result.breadth = 15;
            } else if(legalColumns == 3) {
                result.depth = 9;
                result.breadth = 15;
            } else if(legalColumns == 4) {
                result.depth = 7;
                result.breadth = 15;
            } else if(legalColumns >= 8) {
                result.depth = 4;
                result.breadth = 8;
            }
        } 
        
        // Shallow search without heuristic on the first or second turn
        if(board.getPieceCount() == 0 || board.getPieceCount() == 1) {
            // This runs last so it overrides every difficulty. With no heuristic, non-terminal
            // leaves score 0, and the final choice falls back to columnWeights.
            result.depth = 3;
            result.heuristicEnabled = false;
        }
    
        return result;
    }
    
    /**
     * b is not read here; computeMove works on the copy taken in the constructor.
     */
    @Override
    public int play(GameState b, AiController controller) throws InterruptedException {
        this.progressListener = controller;
        return computeMove();
    }
    
    @Override
    public void cancel() {
        // Only sets the flag. The running search stops at its next checkCancelled call and throws
        // InterruptedException.
        cancelRequested = true;
    }

    /**
     * This is called after the root move has been made, so ply 0 is the opponent's turn. Negating
     * gives the score from this player's side.
     */
    private int searchMove(int depth, int breadth, boolean heuristicEnabled) throws InterruptedException {
        
        return -negamax(0, depth, breadth, heuristicEnabled, -1);
    }    

    /**
     * Returns the score from the side to move, scaled by side (+1 or -1). Every makeMove is paired
     * with an undoMove before returning, so the board comes back unchanged.
     */
    private int negamax(int plyCount, int finalDepth, int breadth, boolean heuristicEnabled, int side) throws InterruptedException {
        
        checkCancelled();
        nodeCount++;
        
        // Earlier endings get larger multipliers. With breadth 8, a win at ply 0 is worth 9 *
        // 10000000 and a win at ply 3 only 6 * 10000000.
        if(board.isGameOver()) {
            // Game lost, won or draw
            return board.getWinner() == GameState.Player.NONE ? 
                    (side * 10000 * (breadth - plyCount + 1)) : 
                        (board.getWinner() == ownPlayer ? 
                        (side * 10000000 * (breadth - plyCount + 1)) :
                                (side * -10000000 * (breadth - plyCount + 1)));
        } else if(plyCount >= finalDepth) {
            
            // Branch extension. If still the end of the depth, but the breadth permits extend one branch
            // in a single direction, check if there is a forced move in the current position
            if(plyCount <= breadth) {

                // Compute forced column check
                int forcedColumn = board.getForcedColumn();

                // No forced column: fall back to the first column
                if(forcedColumn == -1) {

                    // With no forced column the line still goes on through the first column, so
                    // the extension runs in a single line up to ply breadth.
                    forcedColumn = board.getFirstColumn();
                }

                // If forced column must be resolved, extend the tree in only one branch with one recursive call
                if(forcedColumn != -1 && plyCount <= breadth) {

                    // Only one child is searched past finalDepth, so each extra ply adds one node,
                    // not a full fan of columns.
                    extensionCount++;
                    board.play(forcedColumn);
                    int extensionResult = -negamax(plyCount + 1, finalDepth, breadth, heuristicEnabled, -side);
                    board.undo(1);
                    return extensionResult;
                }
            }

            // Final depth reached and no branch extension: if heuristic is not enabled, return 0 score (draw), 
            // else, evaluate the heuristic score
            if(!heuristicEnabled) return 0;

            // If reached max depth, perform heuristic evaluation
            evalCount++;
            // side turns the evaluator's own-player score into the side-to-move's view.
            return side * evaluatePosition();
        } else {
            
            boolean hasBest = false;
            boolean bestFound = false;
            int maxScore = 0;
            int bestColumn = -1;
            
            for(int i = 0; i < columnCount && !bestFound; i++) {

                // Can't place a piece at the column? Skip this
                if(!board.canPlay(i)) continue;

                // Valid move: evaluate it
                board.play(i);
                // Scores come back negated because a child is scored from the opponent's side.
                int nodeScore = -negamax(plyCount + 1, finalDepth, breadth, heuristicEnabled, -side);
                
                // Keep the best scoring column
                if(!hasBest || nodeScore > maxScore) {
                    
                    // The comparison is strict, so on a tie the lowest column index is kept.
                    hasBest = true;
                    bestColumn = i;
                    maxScore = nodeScore;
                }

                // Best position found?
                bestFound = maxScore == (breadth - plyCount) * 10000000;
                board.undo(1);
            }
                        
            return maxScore;
        }
    }
    
    /**
     * Weights used by the final choice when the heuristic is off (pieceCount 0 or 1). A 1 marks a
     * preferred column.
     */
    private int[] openingColumns() {
        
        if(board.getColumns() == 7) {

            if(difficulty == Difficulty.BABY) return new int[] { 1, 1, 1, 1, 1, 1, 1 };
            if(difficulty == Difficulty.EASY) return new int[] { 0, 0, 1, 1, 1, 0, 0 };
            if(difficulty == Difficulty.ADVANCED || difficulty == Difficulty.HARD) return new int[] { 0, 0, 0, 1, 0, 0, 0 };
            return board.getPieceCount() == 0 ?
                new int[] { 0, 0, 0, 1, 0, 0, 0 } : new int[] { 0, 0, 1, 1, 1, 0, 0 };
        }
        else {

            // Preferred opening columns around the middle, depending on the difficulty
            int[] result = new int[board.getColumns()];

            if(difficulty == Difficulty.BABY) {
            
                // No preferred columns
                return result;
            }   
            
            if(difficulty == Difficulty.EASY) {
                
                // Open three columns in middle
                if(board.getColumns() % 2 == 0) result[board.getColumns() / 2 - 2] = 1;
                // With an even column count a fourth column is opened. For 8 columns, indices 2,
                // 3, 4 and 5 are set.
                result[board.getColumns() / 2 - 1] = 1;
                result[board.getColumns() / 2] = 1;
                result[board.getColumns() / 2 + 1] = 1;
           
                return result;
            }
            
            if(difficulty == Difficulty.ADVANCED || difficulty == Difficulty.HARD) {
                
                // Open the middle column or the two columns in the middle (in even case)
                result[board.getColumns() / 2] = 1;
                // For 8 columns, indices 3 and 4 are set.
                if(board.getColumns() % 2 == 0) result[board.getColumns() / 2 - 1] = 1;
                return result;
            }
            
            // Open the middle column or the two columns in the middle (in even case)
            result[board.getColumns() / 2] = 1;
            if(board.getColumns() % 2 == 0) result[board.getColumns() / 2 - 1] = 1;
            
            // After the first piece, also open the neighbour columns
            if(board.getPieceCount() != 0) {
                
                // For 8 columns this leaves indices 3, 4 and 5 set.
                result[board.getColumns() / 2 - 1] = 1;
                result[board.getColumns() / 2 + 1] = 1;
            }
            return result;
        }
    }

    private int[] createScoreArray() {
        return new int[board.getColumns()];
    }

    /**
     * Each call makes a new random draw, so repeated calls for the same rule can give different
     * answers. HARD and ADVANCED return before drawing.
     */
    private boolean shouldApplyRule(Rule rule) {

        // No little mistakes for hard and advanced
        if(difficulty == Difficulty.HARD || difficulty == Difficulty.ADVANCED) return false;
        
        double chance = random.nextDouble();
        
        // Return boolean indicating if the difficulty rule should be applied
        switch(rule) {
            case MISSING_IMMEDIATE_WIN_OVER_LOSE_CHANCES:
                return difficulty == Difficulty.BABY && chance < 0.2;    // Missing 20%
            case MISSING_IMMEDIATE_WIN:
                return difficulty == Difficulty.BABY && chance < 0.15;     // Missing 15%
            case MISSING_IMMEDIATE_LOSE:
                return difficulty == Difficulty.BABY && chance < 0.05;    // Missing 05%
            
            case MISSING_WIN_IN_ONE:
                return difficulty == Difficulty.BABY && chance < 0.15;    // Missing 15%
            case MISSING_WIN_IN_TWO:
                return difficulty == Difficulty.BABY ? chance < 0.7 :    // Missing 70%
                    (difficulty == Difficulty.EASY ? chance < 0.6 :     // Missing 60%
                         (difficulty == Difficulty.NORMAL ? chance < 0.02 : // Missing 02%
                         false));
            case MISSING_WIN_IN_THREE:
                return difficulty == Difficulty.BABY ? chance < 0.9 :    // Missing 90%
                    (difficulty == Difficulty.EASY ? chance < 0.8 :     // Missing 80%
                         (difficulty == Difficulty.NORMAL ? chance < 0.3 : // Missing 30%
                         false));
            case MISSING_WIN_IN_FOUR:
                return difficulty == Difficulty.BABY ? chance < 0.9 :    // Missing 90%
                    (difficulty == Difficulty.EASY ? chance < 0.9 :     // Missing 90%
                         (difficulty == Difficulty.NORMAL ? chance < 0.5 : // Missing 50%
                         false));
            case MISSING_WIN_IN_FIVE_OR_MORE:
                return difficulty == Difficulty.BABY ? chance < 1.0 :    // Missing 100%
                    (difficulty == Difficulty.EASY ? chance < 0.9 :     // Missing 90%
                         (difficulty == Difficulty.NORMAL ? chance < 0.7 : // Missing 70%
                         false));
            
            case PLAY_BAD_LOSE_AFTER_ONE:
                return difficulty == Difficulty.BABY && chance < 0.01;    // Losing on purpose 01%
            case PLAY_BAD_LOSE_AFTER_TWO:
                // EASY needs more than 8 pieces, so exactly 8 gives false. NORMAL never plays bad
                // on purpose here.
                return difficulty == Difficulty.BABY && board.getPieceCount() < 8 ? chance < 0.05 : // Losing on purpose 05% with fewer than 8 pieces
                    (difficulty == Difficulty.BABY ? chance < 0.3 :                                       // Losing on purpose 30%
                         (difficulty == Difficulty.EASY && board.getPieceCount() > 8 ? chance < 0.05 :  // Only after 8 pieces
                         false));
            case PLAY_BAD_LOSE_AFTER_THREE:
                return difficulty == Difficulty.BABY ? chance < 0.7 :    // Losing on purpose 70%
                    (difficulty == Difficulty.EASY ? chance < 0.2 :     // Losing on purpose 20%
                         (difficulty == Difficulty.NORMAL ? chance < 0.05 : // Losing on purpose 05%
                         false));
            case PLAY_BAD_LOSE_AFTER_FOUR:
                return difficulty == Difficulty.BABY ? chance < 0.8 :    // Losing on purpose 80%
                    (difficulty == Difficulty.EASY ? chance < 0.2 :     // Losing on purpose 20%
                         (difficulty == Difficulty.NORMAL ? chance < 0.1 : // Losing on purpose 10%
                         false));
            case PLAY_BAD_LOSE_AFTER_FIVE_OR_MORE:
                return difficulty == Difficulty.BABY ? chance < 0.9 :    // Losing on purpose 90%
                    (difficulty == Difficulty.EASY ? chance < 0.2 :     // Losing on purpose 20%
                         (difficulty == Difficulty.NORMAL ? chance < 0.2 : // Losing on purpose 20%
                         false));
            case HEURISTIC_GIVE_OPPONENT_GOOD_HOLES:
                return difficulty == Difficulty.BABY ? chance < 0.8 :    // Giving opponent good holes 80%
                    (difficulty == Difficulty.EASY ? chance < 0.25 :    // Giving opponent good holes 25%
                         (difficulty == Difficulty.NORMAL ? chance < 0.05 :// Giving opponent good holes 05%
                         false));
            case HEURISTIC_GIVE_OPPONENT_MORE_SPACE:
                return difficulty == Difficulty.BABY ? chance < 0.8 :   // Giving opponent more space 80%
                    (difficulty == Difficulty.EASY ? chance < 0.15 :    // Giving opponent more space 15%
                         (difficulty == Difficulty.NORMAL ? chance < 0.05 : // Giving opponent more space 05%
                         false));
            case HEURISTIC_GIVE_OPPONENT_ADVANTAGE_BOOST:
                return difficulty == Difficulty.BABY ? chance < 0.8 :    // Giving opponent boost 80%
                    (difficulty == Difficulty.EASY ? chance < 0.25 :    // Giving opponent boost 25%
                         (difficulty == Difficulty.NORMAL ? chance < 0.05 : // Giving opponent boost 05%
                         false));
            default:
                return false;
        }
    }
    
    /**
     * This is called at every heuristic leaf, so the difficulty rules are rolled again for each
     * leaf, not once per move.
     */
    private int evaluatePosition() {
        
        int ownGoodHoleMultiplier = 1, oppGoodHoleMultiplier;
        int ownSpaceMultiplier, oppSpaceMultiplier;
        
        boolean evaluatePerspectives = shouldApplyRule(Rule.HEURISTIC_GIVE_OPPONENT_ADVANTAGE_BOOST);
        
        // Give the opponent the boost by inverting the signs of the weights
        if(evaluatePerspectives) {
            
            // The own and opponent signs depend on which player id this is, because the result
            // below is negated for PLAYER_2.
            if(ownPlayer == GameState.Player.PLAYER_1) {
                
                oppSpaceMultiplier = 1;
                oppGoodHoleMultiplier = 1;
                ownGoodHoleMultiplier = -1;
                ownSpaceMultiplier = -1;
            } else {
                
                oppSpaceMultiplier = -1;
                oppGoodHoleMultiplier = -1;
                ownGoodHoleMultiplier = 1;
                ownSpaceMultiplier = 1;
            }
        } else {
            
            // Space starts at 0 for own; the block below sets it again.
            boolean evaluateOpponentHoles = shouldApplyRule(Rule.HEURISTIC_GIVE_OPPONENT_GOOD_HOLES);
            ownSpaceMultiplier = 0;
            
            if(evaluateOpponentHoles) {
                
                if(ownPlayer != GameState.Player.PLAYER_1) {
                    ownGoodHoleMultiplier = 1;
                    oppGoodHoleMultiplier = 0;
                } else {
                    ownGoodHoleMultiplier = 0;
                    oppGoodHoleMultiplier = 1;
                }
            } else {
                ownGoodHoleMultiplier = 1;
                oppGoodHoleMultiplier = 1;
            }
            
            // Only one side's space is kept, chosen by player id.
            if(shouldApplyRule(Rule.HEURISTIC_GIVE_OPPONENT_MORE_SPACE)) {
                
                if(ownPlayer == GameState.Player.PLAYER_1) {
                    oppSpaceMultiplier = 1;
                } else {
                    oppSpaceMultiplier = 0;
                    ownSpaceMultiplier = 1;
                }
            } else {
                oppSpaceMultiplier = 1;
                ownSpaceMultiplier = 1;
            }
        }
        
        // Get evaluation from board
        GameState.Evaluation heuristic = board.getEvaluation();
                
        // Good holes plus space minus hinders for both players (hinders for the opponent lead us to the victory)
        int heuristicScore =
                heuristic.ownGoodHoles * goodHoleWeight * ownGoodHoleMultiplier +
                heuristic.ownSpace * spaceWeight * ownSpaceMultiplier +
                heuristic.ownAdvantage * advantageWeight * ownSpaceMultiplier -
                heuristic.oppGoodHoles * goodHoleWeight * oppGoodHoleMultiplier -
                heuristic.oppSpace * spaceWeight * oppSpaceMultiplier -
                heuristic.oppAdvantage * advantageWeight * oppSpaceMultiplier;
	
        // The sum is taken from PLAYER_1's side and negated when this player is PLAYER_2.
        return ownPlayer == GameState.Player.PLAYER_1 ? heuristicScore : -heuristicScore;
    }

    /**
     * Returns the first loss at the given distance whose rule fires. Losses whose rule does not
     * fire are marked in avoidedColumns.
     */
    private int findBadPurposeColumn(int minStepsNeeded, boolean acceptWorsePositions, Rule rule, ColumnScore[] scores, boolean[] avoidedColumns) {
        
        // Look for losing columns at the given distance
        for(ColumnScore columnScore : scores) {
            
            // A loss within n own moves ends at ply 2n - 1. For example, n = 1 gives ply 1, the
            // opponent's first reply.
            int stepsNeeded = 2 * minStepsNeeded - 1;
            if(columnScore.isLoss && ((!acceptWorsePositions && columnScore.minSteps == stepsNeeded) || 
                    (acceptWorsePositions && columnScore.minSteps >= stepsNeeded))) {
            
                // Rolled once per matching column, so several matching columns give several
                // chances.
                if(shouldApplyRule(rule)) {
                    
                    // Inform console and return the column identifier
                    if(verbose) System.out.println(String.format("Playing bad on purpose at column %d to lose after %d own moves (or more)", 
                            columnScore.column, minStepsNeeded));
                    return columnScore.column;
                } else {
                    
                    // Avoid using this column in next evaluations
                    avoidedColumns[columnScore.column] = true;
                }
            }
        }
        
        // No bad column to play using given parameters
        return -1;
    }

    /**
     * Returns the first legal column whose move ends the game without ownPlayer winning, or -1.
     */
    private int findBlockingColumn() {
              
        // Try to discover if a single move can block opponent's win
        board.setTurn(ownPlayer == GameState.Player.PLAYER_1 ? GameState.Player.PLAYER_2 : GameState.Player.PLAYER_1);
        for(int i = 0; i < columnCount; i++) {

            // Can't place a piece at the column? Skip this
            if(!board.canPlay(i)) continue;
            
            // Valid move: evaluate it
            board.play(i);
            
            if(board.isGameOver()) {
                
                // Game over and the own player is not the winner
                if(board.getWinner() != ownPlayer) {
                    
                    // The column we are currently visiting is the column we're searching for
                    board.undo(1);
                    // The turn is given back on both exit paths, so the board is left the same way
                    // whichever return is taken.
                    board.setTurn(ownPlayer);
                    return i;
                }
            }
            
            board.undo(1);
        }
        
        board.setTurn(ownPlayer);
        return -1;
    }

    /**
     * In-place Fisher-Yates shuffle using Math.random, not this player's Random.
     */
    private void shuffle(int[] array) {
        
        for(int i = array.length; i > 1; i --) {
            
            // Position to switch with
            int pos = (int) (Math.random() * i);
            
            // Temporal storage of the value at the array last position
            int tmp = array[i - 1];
            // pos ranges over 0..i-1, so an element may stay in place.
            array[i - 1] = array[pos];
            array[pos] = tmp;
        }
    }

    private void reportProgress(int current, int total) {
        
        // Avoids division by zero. Progress otherwise runs from 0 to 1.
        if(total == 0) return;
        
        float progress = (float) current / total;
        if(progressListener != null) progressListener.setProgress(progress);
    }
    
    /**
     * Returns a winning column at the given distance when its miss rule does not fire. When it
     * does fire, that column is marked as avoided and the scan goes on.
     */
    private int findMissingWin(int minStepsNeeded, boolean lessIsAllowed, Rule rule, ColumnScore[] scores, boolean[] avoidedColumns) {
              
        // Look for winning columns at the given distance
        for(ColumnScore columnScore : scores) {
            
            if(columnScore.isWin) {
                
                // A win within n own moves ends at ply 2n - 2. For example, n = 1 gives ply 0, the
                // move just played.
                int stepsNeeded = 2 * minStepsNeeded - 2; // First steps needed to win
                if((!lessIsAllowed && columnScore.minSteps == stepsNeeded) || 
                        (lessIsAllowed && columnScore.minSteps >= stepsNeeded)) {
            
                    // A return here chooses the win; the remaining finders are skipped.
                    if(!shouldApplyRule(rule)) return columnScore.column; // If rule shouldn't be applied, return the column (it's a win)
                    
                    avoidedColumns[columnScore.column] = true; // Avoid using this column in next evaluations
                    if(verbose) System.out.println(String.format("Missing on purpose victory at column %d after %d own moves (or more)", 
                            columnScore.column, minStepsNeeded));
                }
            }
        }

        return -1;
    }

    /**
     * Returns the lowest column that wins at once for ownPlayer, or -1. The board is restored on
     * every path.
     */
    private int findWinningColumn() {

        // Try to discover if a single move can win the game, reducing self-searching
        for(int i = 0; i < columnCount; i++) {

            // Can't place a piece at the column? Skip this
            if(!board.canPlay(i)) continue;
            
            // Valid move: evaluate it
            board.play(i);
            
            if(board.isGameOver()) {
                
                // Position with the game over: some player won or it is a draw
                if(board.getWinner() == ownPlayer) {
                    
                    // Own player wins, so this column is the column we're searching for
                    board.undo(1);
                    return i;
                }
            }
            
            board.undo(1);
        }
        
        // No winning column
        return -1;
    }
    
    /**
     * Steps in order: immediate win or block, one search per legal column, on-purpose errors, then
     * the best remaining score.
     */
    public int computeMove() throws InterruptedException {
        
        checkCancelled();
        reportProgress(0, 1);
        
        cellTotal = board.getCellCount();
        columnCount = board.getColumns();
        // Opening weights apply only while pieceCount <= 1, the same range in which buildParams
        // turns the heuristic off.
        columnWeights = board.getPieceCount() <= 1 ? openingColumns() : createScoreArray();

        ownPlayer = board.getCurrentPlayer();
        nodeCount = 0;
        extensionCount = 0;
        evalCount = 0;
        
        // Immediate win or block, avoiding the search if possible
        int immediateWinColumn = findWinningColumn();
        int blockingColumn = findBlockingColumn();
                
        // Both a win and a needed block: the win may be missed on purpose
        if(immediateWinColumn != -1 && blockingColumn != -1 && shouldApplyRule(Rule.MISSING_IMMEDIATE_WIN_OVER_LOSE_CHANCES)) {
            
            if(verbose) System.out.println("Missed win over lose. Preventing lose in column " + blockingColumn); 
            return blockingColumn;
        }
        
        // Because of short-circuiting, a miss rule is rolled only when the matching column exists.
        // A skipped win or block falls through to the full search.
        if((immediateWinColumn == -1 || !shouldApplyRule(Rule.MISSING_IMMEDIATE_WIN)) 
                && (blockingColumn == -1 || !shouldApplyRule(Rule.MISSING_IMMEDIATE_LOSE))) {
            
            if(immediateWinColumn != -1) {
                
                // Choose first immediate winning column
                if(verbose) System.out.println("Winning in column " + immediateWinColumn);
                return immediateWinColumn;
            }
            
            if(blockingColumn != -1) {
                
                if(verbose) System.out.println("Preventing lose in column " + blockingColumn);
                return blockingColumn;
            }
        }
        
        // Commonly used Arrays
        int[] columns;
        ColumnScore[] colScores;
        
        // Moves to use in this iteration
        columns = board.getLegalColumns();
        // Shuffling changes the order in which columns are scored, and so which column wins ties
        // below.
        colScores = new ColumnScore[columns.length];
        
        // Randomize columns array
        if(randomizeMoves) shuffle(columns);
        
        // Other move, perform depth and breadth checks
        SearchParams searchParams = buildParams(columns.length, difficulty);
        
        // Evaluate the moves available
        for(int i = 0; i < columns.length; i++) {
            
            int column = columns[i];
            
            // Search minimax tree with negamax
            board.play(column);
            // breadth is passed as ColumnScore's depth so that minSteps can be recovered from the
            // score scale.
            colScores[i] = new ColumnScore(searchParams.breadth, column, searchMove(searchParams.depth, searchParams.breadth, searchParams.heuristicEnabled)); 
            board.undo(1);
            reportProgress(i + 1, columns.length);
            
            if(verbose) System.out.println(colScores[i]); 
        }
        
        // Columns to avoid due to low difficulty
        boolean[] avoidedColumns = new boolean[columnCount];
        
        // Try to (not) play bad on purpose if loss or victory is found
        int selectedErrorColumn = findMissingWin(1, false, Rule.MISSING_WIN_IN_ONE, colScores, avoidedColumns);
        // Wins are tried nearest first; each finder runs only while no column has been chosen.
        // Missed wins stay marked as avoided for the final choice.
        if(selectedErrorColumn == -1) selectedErrorColumn = findMissingWin(2, false, Rule.MISSING_WIN_IN_TWO, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findMissingWin(3, false, Rule.MISSING_WIN_IN_THREE, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findMissingWin(4, false, Rule.MISSING_WIN_IN_FOUR, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findMissingWin(5, true, Rule.MISSING_WIN_IN_FIVE_OR_MORE, colScores, avoidedColumns);
        // Losses are tried farthest first, and only the five-or-more case accepts any longer
        // distance.
        if(selectedErrorColumn == -1) selectedErrorColumn = findBadPurposeColumn(5, true, Rule.PLAY_BAD_LOSE_AFTER_FIVE_OR_MORE, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findBadPurposeColumn(4, false, Rule.PLAY_BAD_LOSE_AFTER_FOUR, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findBadPurposeColumn(3, false, Rule.PLAY_BAD_LOSE_AFTER_THREE, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findBadPurposeColumn(2, false, Rule.PLAY_BAD_LOSE_AFTER_TWO, colScores, avoidedColumns);
        if(selectedErrorColumn == -1) selectedErrorColumn = findBadPurposeColumn(1, false, Rule.PLAY_BAD_LOSE_AFTER_ONE, colScores, avoidedColumns);
        if(selectedErrorColumn != -1) {
            
            return selectedErrorColumn;
        }

        if(verbose) System.out.println(String.format("Total nodes: %d, Heuristic evals: %d, Branch extensions: %d", nodeCount, evalCount, extensionCount));

        // Check whether all legal columns are avoided
        boolean allColumnsAvoided = true;
        // If every legal column is marked as avoided, the marks are ignored below so that there is
        // still a move to pick.
        for(int i = 0; i < columns.length; i++) {
            if(!avoidedColumns[columns[i]]) {
                allColumnsAvoided = false;
                break;
            }
        }
        
        if(verbose) System.out.println("Avoid columns: " + Arrays.toString(avoidedColumns) + ". All available avoided: " + allColumnsAvoided);
        
        // Choose the best score of the moves available (without avoiding any in case no columns are available)
        int col = -1;
        int maxScore = Integer.MIN_VALUE;
        for(int i = 0; i < columns.length; i++) {
            
            int column = columns[i];
            // Unless every column is avoided, marked columns are skipped.
            if(allColumnsAvoided || !avoidedColumns[column]) {

                int score = 0;
                // With the heuristic off, every non-terminal search scores 0, so the opening
                // weights choose instead.
                if(!allColumnsAvoided && !searchParams.heuristicEnabled) { // heuristic disabled will generate the same score for all columns

                    // Preferred columns choice when heuristic is disabled and not in avoid columns search
                    score = columnWeights[column];
                    // Strict comparison: on equal scores the first column in (possibly shuffled)
                    // order is kept.
                    if(score <= maxScore) continue;
                } else {

                    // Best columns choice
                    score = colScores[i].score;
                    if(score <= maxScore) continue;
                }

                col = column;
                maxScore = score;
            }
        }
        
        if(verbose) System.out.println(String.format("Playing column %d with best score %d", col, maxScore));
        
        // Valid column identifier?
        if(col != -1) {
            
            // col stays -1 only when no candidate scored above Integer.MIN_VALUE; columns[0] is
            // then played.
            return col;
        } else {
        
            // Choose the first column available in the moves
            return columns[0];
        }
    }
}
