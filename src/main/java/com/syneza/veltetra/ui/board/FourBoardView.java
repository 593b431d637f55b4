/*
 * Shows the game board as a custom View. A size change, or a game state with new dimensions,
 * builds a BoardLayout and BoardRenderer and starts a BoardComputeTask that prepares the bitmaps
 * away from the main thread. Moves asked for before that finishes are kept in pendingMove and
 * replayed by onBoardComputed. Touches highlight a column while the finger moves and report it to
 * the listener when lifted. onDraw advances animations by the frame time, paints the layers and
 * keeps redrawing while animations run. setGameState must be called before any board can be built.
 */
package com.syneza.veltetra.ui.board;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import com.syneza.veltetra.AppController;
import com.syneza.veltetra.VelteTraApplication;
import com.syneza.veltetra.GameState;
import com.syneza.veltetra.ui.BoardTheme;

import input.TouchTracker;

public class FourBoardView extends View implements BoardComputeTask.BoardComputeCallback, BoardRenderer.BoardListener {
	private final AppController settings;
	private final BoardTheme theme;
	private GameState gameState;

	private final TouchTracker touchTracker = new TouchTracker();

	/**
	 * The last requested drop; cleared by a reset, a removal, a new game state, or the renderer's
	 * onAnimationEnd.
	 */
	private PendingMove pendingMove;

	private int rows, columns, bottomPadding = 0;
	/**
	 * These flags are read only by rebuildBoard, so changes take effect at the next rebuild.
	 */
	private boolean centered = true, alignedTop = false, baseKept = false, animationsOff = false;

	private BoardRenderer boardDrawer;
	// The renderer that onBoardComputed last acted for; moves wait until it is the current one.
	private BoardRenderer computedDrawer;
	private BoardListener listener = null;

	/**
	 * sizeKnown becomes true at the first onSizeChanged; until then setGameState stores dimensions
	 * but builds nothing.
	 */
	private boolean touchable = false, animated = true, sizeKnown = false;

	/**
	 * -1 means no column is highlighted.
	 */
	private int highlightedColumn = -1;
	private int lastSkinId = -9999;
	private long lastFrameTime;

	@Override
	public void onBoardComputed() {
		// The task marks the bitmaps ready before this runs, and a replaced renderer's task may
		// still call back: the pending move is replayed once for each renderer, once it is ready.
		if (boardDrawer != null && (boardDrawer == computedDrawer || !boardDrawer.bitmaps.ready)) {
			return;
		}
		computedDrawer = boardDrawer;
		if (pendingMove != null) {
			// dropDisc stores the move again and now plays it, since computedDrawer matches the
			// current renderer.
			dropDisc(pendingMove.column, pendingMove.animate);
		}
		redraw();
	}

	@Override
	public void onDiscLanded() {
		if (listener != null) {
			// A landed disc is reported to the listener as onBoardReady.
			listener.onBoardReady();
		}
	}

	@Override
	public void onAnimationEnd() {
		pendingMove = null;
		if(listener != null){
			listener.onAnimationDone();
		}
	}

	public interface BoardListener {
		void onColumnTapped(int column);
		void onBoardReady();
		void onAnimationDone();
	}
	
	public FourBoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		settings = VelteTraApplication.getInstance().getGameServices();
		theme = settings.getThemeSettings();
	}

	public FourBoardView setCentered(boolean centered) {
		this.centered = centered;
		return this;
	}

	public FourBoardView alignTop() {
		this.alignedTop = true;
		return this;
	}

	public void resetBoard() {
		pendingMove = null;
		if (boardDrawer != null) {
			boardDrawer.reset();
		}
	}

	public void dropDisc(int column, boolean enableAnimation) {
		if (boardDrawer == null) {
			// With no renderer the move is reported as finished at once, so the listener gets
			// onAnimationDone.
			onAnimationEnd();
			return;
		}

		pendingMove = new PendingMove(column, enableAnimation);
		// Until onBoardComputed has run for this renderer the move only waits: onBoardComputed
		// plays it, so its disc enters the pool once.
		if (computedDrawer != boardDrawer) {
			return;
		}

		GameState.Player side = gameState.getCurrentPlayer();

		// In game mode 3, indices past the last column address column (index % width)
		if (gameState.getVariant() == 3 && column >= gameState.getColumns()) {
			// Example: with 7 columns, index 9 collapses column 2.
			int col = column % gameState.getColumns();
			boardDrawer.collapseColumn(side, col);
		} else {
			// The landing row is the column height read from gameState when this call is made.
			boardDrawer.dropDisc(side, gameState.getColumnHeight(column), column);
		}

		redraw();
	}

	public void setHighlightedColumn(int column) {
		this.highlightedColumn = column;
	}

	public FourBoardView setBottomPadding(int padding) {
		this.bottomPadding = padding;
		return this;
	}

	public void keepBase() {
		baseKept = true;
	}

	public void releaseBoard() {
		if (boardDrawer != null) {
			boardDrawer.release();
		}
		// A later size change or setGameState with new dimensions builds a new renderer.
		boardDrawer = null;
	}

	public void onGameChanged(int skinId) {
		// Nothing is rebuilt without a board or when the skin is the one used at the last rebuild.
		if (boardDrawer == null || lastSkinId == skinId) {
			return;
		}

		rebuildBoard(getWidth(), getHeight());
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
	}
	
	@Override 
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if (this.isInEditMode()) return;
		if (boardDrawer == null || !boardDrawer.bitmaps.ready || gameState == null) return;

		// The first frame counts as 0 ms and later gaps are capped at 33 ms, so a long pause
		// cannot make animations jump.
		long dt = frameDeltaMillis();
		boardDrawer.updateAnimations(dt);
		// The two draw calls differ only in the boolean; the first paints the pending disc, and
		// discs and winning cells are painted between them. Reordering changes what overlaps what.
		boardDrawer.draw(canvas, highlightedColumn, gameState, true, touchable);
		boardDrawer.drawDiscs(canvas);
		boardDrawer.drawWinningCells(canvas, gameState);
		boardDrawer.draw(canvas, highlightedColumn, gameState, false, touchable);
		boardDrawer.drawCursor(canvas, gameState);

		if (boardDrawer.hasAnimations()) {
			redraw();
		}
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
	    // The view takes whatever sizes the specs carry, whatever their mode.
	    int desiredHeight = MeasureSpec.getSize(heightMeasureSpec);
	    int desiredWidth = MeasureSpec.getSize(widthMeasureSpec);
	    setMeasuredDimension(desiredWidth, desiredHeight);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		sizeKnown = true;
		rebuildBoard(w, h);
	}

	@Override
	public boolean onTouchEvent(final MotionEvent motionEvent) {
		if (!touchable || listener == null || boardDrawer == null || !boardDrawer.bitmaps.ready) return false;

		// Touches outside the board are ignored only while nothing is highlighted, so a drag that
		// leaves the board keeps updating.
		if (highlightedColumn < 0 && !boardDrawer.isInside(motionEvent.getX(), motionEvent.getY())) return false;

		int column = boardDrawer.columnAt(motionEvent.getX(), motionEvent.getY(), gameState);

		switch (motionEvent.getAction()) {
			// Other actions, such as ACTION_CANCEL, are consumed without changing the highlight.
			default: return true;
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (column != highlightedColumn) {
					highlightedColumn = column;
					redraw();
				}
				break;
			case MotionEvent.ACTION_UP:
				// The column comes from columnAt, and the highlight is cleared after every lift.
				listener.onColumnTapped(column);
				highlightedColumn = -1;
				redraw();
				break;
		}
		return true;
	}

	public void removeDisc(int row, int column) {
		pendingMove = null;
		if (boardDrawer != null) {
			boardDrawer.removeDisc(row, column);
		}
		redraw();
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
		if (boardDrawer != null) {
			boardDrawer.setAnimated(animated);
		}
	}

	public void setGameState(GameState gameState) {
		pendingMove = null;
		if (boardDrawer != null) {
			boardDrawer.reset();
		}
		this.gameState = gameState;
		// && binds before ||, so this rebuilds when a first state arrives after sizing, or when
		// the dimensions differ; before sizing it only records rows and columns.
		if(gameState != null && (boardDrawer == null && sizeKnown || (this.rows != gameState.getRows() || this.columns != gameState.getColumns()))){
			this.rows = gameState.getRows();
			this.columns = gameState.getColumns();
			if (sizeKnown) {
				rebuildBoard(getWidth(), getHeight());
			}
		}
	}

	public void setListener(BoardListener listener) {
		this.listener = listener;
	}

	public void setTouchable(boolean touchable){ this.touchable = touchable; }

	private void redraw() {
		postInvalidateOnAnimation();
	}

	private long frameDeltaMillis() {
		long nowMs = SystemClock.uptimeMillis();
		long dt = nowMs - lastFrameTime;
		lastFrameTime = nowMs;
		// dt equals nowMs only while lastFrameTime is still 0, as on the first frame.
		if (dt == nowMs || dt < 0) dt = 0;
		return Math.min(dt, 33);
	}

	/**
	 * Example: height 800, padding 10 top and bottom, and bottomPadding 100 give a content height of
	 * 680. Negative sizes clamp to 0.
	 */
	private Rect computeContentRect(int measuredWidth, int measuredHeight) {
		int contentHeight = measuredHeight - getPaddingTop() - getPaddingBottom() - bottomPadding;
		if (contentHeight < 0) contentHeight = 0;
		int contentWidth = measuredWidth - getPaddingLeft() - getPaddingRight();
		if (contentWidth < 0) contentWidth = 0;
		return new Rect(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + contentWidth, getPaddingTop() + contentHeight);
	}

	private void rebuildBoard(int width, int height) {
		if (gameState == null) {
			Log.w("FourBoardView", "computeSize: Game state has not been set! Call setGameState when inflating the board");
			// setGameState builds the board once the state arrives.
			return;
		}
		if (width == 0 || height == 0) return;

		// Pixels per dp, passed to the layout calculator.
		float density = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

		Rect contentRect = computeContentRect(width, height);
		// gameState, checked above, gives the rows and columns.
		BoardLayout layout = new BoardLayoutCalculator(gameState.getRows(), gameState.getColumns(), contentRect, width, height).createLayout(density, baseKept || !theme.isMaximizeEnabled(), animationsOff || !theme.isDepthEnabled(), centered, alignedTop);

		if (boardDrawer != null) {
			// The old renderer's task may still call back; onBoardComputed ignores it once the new
			// renderer is current.
			boardDrawer.release();
		}
		boardDrawer = new BoardRenderer(getResources(), width, height, layout, theme, this);
		boardDrawer.setAnimated(animated);

		// Recorded so onGameChanged can skip a rebuild for the same skin.
		lastSkinId = BoardTheme.getSkinId();

		// computedDrawer still refers to the old renderer, so dropDisc holds moves until this task
		// calls back.
		new BoardComputeTask(this).execute(boardDrawer);
	}

	class PendingMove {
		final int column;
		final boolean animate;

		public PendingMove(int column, boolean animate) {
			this.column = column;
			this.animate = animate;
		}
	}
}
