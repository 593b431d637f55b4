package riddle;

/**
 * One riddle of the table in RiddleManager: a preset position (moves replayed on a rows x columns
 * board), a budget of own moves to win in, and the scripted first reply of the AI, indexed by the
 * player's first move (a pop-out move counts from columns up). The id ("A1") is also the key that
 * the chooser hands to the game screen. Only the solved mark changes after construction.
 */
public class Riddle {
    final String id;
    private final String category;
    /** Needs premium: shown locked in the chooser and skipped by the next-riddle walk. */
    private final boolean locked;
    private final boolean popOut;
    private final int rows;
    private final int columns;
    private final int sidePolicy;
    private final int maxMoves;
    private final String moves;
    private final int[] solution;
    /** The solved mark; RiddleManager saves it and loads it back through markSolved. */
    boolean flagged;

    public Riddle(String id, String category, int rows, int columns, int sidePolicy, int maxMoves, String moves, int[] solution) {
        this(id, category, false, false, rows, columns, sidePolicy, maxMoves, moves, solution);
    }

    public Riddle(String id, String category, boolean locked, boolean popOut, int rows, int columns, int sidePolicy, int maxMoves, String moves, int[] solution) {
        this.id = id;
        this.category = category;
        this.locked = locked;
        this.popOut = popOut;
        this.rows = rows;
        this.columns = columns;
        this.sidePolicy = sidePolicy;
        this.maxMoves = maxMoves;
        this.moves = moves;
        this.solution = solution;
    }

    public String getId() {
        return id;
    }

    public String getCategory() {
        return category;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isPopOut() {
        return popOut;
    }

    public int getRows() {
        return rows;
    }

    public int getColumns() {
        return columns;
    }

    public int getSidePolicy() {
        return sidePolicy;
    }

    public int getMaxMoves() {
        return maxMoves;
    }

    public String getMoves() {
        return moves;
    }

    public int[] getSolution() {
        return solution;
    }

    public boolean isSolved() {
        return flagged;
    }

    /**
     * Marks the riddle solved. The time is not kept: RiddleManager saves every solve with time 0.
     */
    public void markSolved(long time) {
        flagged = true;
    }
}
