package input;

/**
 * FourBoardView keeps one of these but calls nothing on it.
 */
public class TouchTracker {
}
