/*
 * Draws a column-drop game board on an Android view, turns touches into column choices for a
 * MoveListener, and animates a piece falling into place. The caller supplies a GameBoard with
 * setGameState. onSizeChanged sizes the BoardRenderer and loads its bitmaps. onDraw then repaints
 * every cell each frame, and reset only marks the renderer for a rebuild on the next draw.
 * dropPiece runs on another thread: it sets the shared animation fields and polls until onDraw,
 * through drawDroppingPiece or computeDropOffset, sets dropState to STATIC, or until stop clears
 * running.
 */
package com.syneza.veltetra;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class BoardView extends View {

	/**
	 * touchable gates onTouchEvent, animated gates all of dropPiece including its sounds, and
	 * muted silences both sounds.
	 */
	private boolean touchable, animated, muted;

	private MoveListener listener;
	private com.syneza.veltetra.ui.BoardThemeManager themeManager;
	private Paint paint;

	private Bitmap droppingBitmap, pieceBitmap;

	private AppSettings settings;

	/**
	 * hoverColumn is -1 when no column is highlighted; boardWidth and height stay 0 until the
	 * first size change; rows and columns cache the board size so setGameState can tell when it
	 * changed.
	 */
	private int hoverColumn, dropColumn, boardWidth, height, rows, columns;

	private Player dropPlayer;
	/**
	 * Move count taken when a drop starts; onDraw keeps painting dropPlayer's piece at the drop
	 * cell while the board's count still equals it, and sets it to -1 once that cell is painted
	 * from the board.
	 */
	private int dropMoveCount;
	private long currentTime, animationStart, animationDuration;
	private float animationFrom, animationTo, animatedY;
	private int dropRow;
	/**
	 * Volatile because onDraw writes it on the UI thread while the thread inside dropPiece polls
	 * it.
	 */
	private volatile DropState dropState;
	private boolean needsRebuild;
	private volatile boolean running;
	BoardRenderer renderer = new BoardRenderer();

	private GameBoard gameState;

	public BoardView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public BoardView(Context context) {
		super(context);
		initialize(context);
	}

	public BoardView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);
		initialize(context);
	}

	public void setGameState(final GameBoard gameState) {
		this.gameState = gameState;
		// Resizes only when the dimensions differ and the view already has a size; otherwise the
		// next onSizeChanged does the sizing.
		if(gameState!=null && (rows!=gameState.getRows() || columns!=gameState.getColumns())) {
			rows = gameState.getRows();
			columns = gameState.getColumns();
			if(height!=0 && boardWidth!=0) {
				setBoardSize(boardWidth, height);
			}
		}
	}

	public void setListener(MoveListener listener) {
		this.listener = listener;
	}

	public void setTouchable(boolean touchable) {
		this.touchable = touchable;
		if(renderer!=null)
			renderer.setTouchable(touchable);
	}

	public void setAnimated(boolean animated) {
		this.animated = animated;
	}

	public void setLastColumnPlayedMarker(boolean marker) {
	}

	public void setTheme(int theme) {
		themeManager.setTheme(theme);
		// Releasing the renderer makes the next onDraw reload its resources with the new theme.
		reset();
	}

	public void mute() {
		this.muted = true;
	}

	/**
	 * Blocks the calling thread until onDraw ends the animation, the view stops running or the
	 * thread is interrupted. onDraw runs on the UI thread, so calling this there would spin until
	 * stop.
	 */
	public void dropPiece(int column, boolean playerWon, boolean sound) {
		// With animation off nothing happens here, so no sound plays either.
		if(animated) {
			this.dropMoveCount = gameState.getMoveCount();
			// Zero tells drawDroppingPiece to set up a fresh animation on its next frame.
			this.animationStart = 0;
			// A column at or past the board width gets row 0; onDraw maps such a column back with
			// modulo, so with 7 columns a drop at 9 shifts column 2.
			this.dropRow = column >= gameState.getColumns() ? 0 : gameState.getTopRow(column);
			this.dropColumn = column;
			this.dropPlayer = gameState.getLastPlayer();
			this.dropState = DropState.PIECE_DROPPING;
			// A win plays its sound before the wait and a plain drop plays its sound after it; one
			// call never plays both.
			if(playerWon && sound && running) {
				playWinSound();
			}

			// Polls every 25 ms and posts an invalidate each time, so onDraw keeps advancing the
			// frames until it marks the drop STATIC.
			while(dropState == DropState.PIECE_DROPPING) {
				if(!running) {
					dropState = DropState.STATIC;
					break;
				}
				try {
					Thread.sleep(25);
				} catch (InterruptedException e) {
					// Keeps the interrupt for the caller and stops waiting.
					Thread.currentThread().interrupt();
					break;
				}
				if(running)
					this.postInvalidate();
			}

			if(!playerWon && sound && running) {
				playDropSound();
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean retData = false;

		// Once a column is hovered, events keep arriving even off the board, so a drag that leaves
		// the board still ends in a selection on ACTION_UP.
		if (touchable && listener!=null && (hoverColumn>=0 || renderer.isOnBoard(event.getX(), event.getY()))) {

			int column = renderer.getColumnAt(event.getX(), event.getY(), gameState);

			switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:
			case MotionEvent.ACTION_DOWN:
				if (column!=hoverColumn) {
					hoverColumn = column;
					postInvalidate();
				}
				break;
			case MotionEvent.ACTION_UP:
				listener.onColumnSelected(column);
				hoverColumn = -1;
				break;
			}

			// Consuming the event is what keeps the move and up events of the gesture coming here.
			retData = true;
		}

		return retData;
	}

	private void initialize(Context context) {
		settings = AppSettings.getInstance(context, this.isInEditMode());
		
		themeManager = settings.getThemeManager();
		this.animated = true;
		this.muted = false;
		hoverColumn = -1;
		needsRebuild = true;

		Resources res = getResources();

		paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(res.getColor(R.color.board_bg));
		paint.setStyle(Paint.Style.FILL);

		// In the layout editor the board is filled with random legal moves until its status is no
		// longer PLAYING.
		if(isInEditMode()) {
			gameState = new GameBoard(6, 7);
			gameState.start();
			Random random = new Random();
			while(gameState.getStatus()==GameStatus.PLAYING) {
				int column = random.nextInt(gameState.getColumns());
				if(gameState.canPlay(column)) {
					gameState.play(column);
				}
			}
		}
	}

	private void setBoardSize(final int w, final int h) {
		// Pixels in one dip, for example 3.0 at a density of 3.
		float heightAux = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
		// Reads gameState's size, so a board must be set before this runs.
		renderer.setDimensions(gameState.getRows(), gameState.getColumns(), w, h, heightAux, themeManager);
		boardWidth = w;
		height = h;
		rebuildRenderer();
	}

	private void rebuildRenderer() {
		// In the editor nothing is loaded and needsRebuild stays true.
		if(!isInEditMode()) {
			reset();
			renderer.loadResources(getResources(), themeManager);
			needsRebuild = false;
		}
	}

	public com.syneza.veltetra.ui.BoardThemeManager getBoardThemeManager() {
		return themeManager;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if(isInEditMode()) {
			return;
		}

		// A local copy keeps one board for the whole frame even if setGameState runs meanwhile.
		final GameBoard gameState = this.gameState;	// Save this for the scope of the method

		if(gameState==null || themeManager == null) {
			return;
		}

		try {

			if (needsRebuild) {
				rebuildRenderer();
			}

			// drawBoard runs once before the pieces with true and once after with false, so the
			// pieces are layered between the two passes.
			renderer.drawBoard(canvas, hoverColumn, gameState, true, themeManager);

			for (int y = gameState.getRows()-1; y >= 0; y--) {
				for (int x = 0; x < gameState.getColumns(); x++) {
					float cx = renderer.getColumnX(x);
					float cy = renderer.getRowY(y);

					// Four cases per cell: the piece still falling, the finished drop painted from
					// dropPlayer until the move count changes, every piece of a column shifted in
					// mode 3 when dropColumn is past the width, and the plain cell.
					if(dropState==DropState.PIECE_DROPPING && dropRow==y && dropColumn==x) {
						drawDroppingPiece(canvas, y, x, cx, cy);
					} else if(dropRow==y && dropColumn==x && dropPlayer!=null && gameState.getMoveCount()==this.dropMoveCount) {
						switch(this.dropPlayer) {
							case PLAYER_1:
								pieceBitmap = renderer.player1Piece;
								break;
							case PLAYER_2:
								pieceBitmap = renderer.player2Piece;
								break;
							default:
								pieceBitmap = null;
								break;
						}

						if(pieceBitmap!=null && !pieceBitmap.isRecycled()) {
							canvas.drawBitmap(pieceBitmap, (int)(cx - (renderer.pieceSize*0.5f)),
									(int)(cy - (renderer.pieceSize*0.5f)), null);
						}
					} else if( (dropState==DropState.PIECE_DROPPING || dropState==DropState.STATIC) && gameState.getMode()==3 &&
							dropColumn>=gameState.getColumns() && dropColumn%gameState.getColumns()==x && dropPlayer!=null && gameState.getMoveCount()==this.dropMoveCount) {

						// Every matching cell in the column is offset by the same amount, and row
						// 0 is not drawn in this case.
						float diffY = computeDropOffset();

						switch(gameState.getCell(y, x)) {
							case PLAYER_1:
								pieceBitmap = renderer.player1Piece;
								break;
							case PLAYER_2:
								pieceBitmap = renderer.player2Piece;
								break;
							default:
								pieceBitmap = null;
								break;
						}

						if(y!=0 && pieceBitmap!=null && !pieceBitmap.isRecycled())
						    canvas.drawBitmap(pieceBitmap, (int)(cx - (renderer.pieceSize*0.5f)),
						    		(int)((cy + diffY) - (renderer.pieceSize*0.5f)), null);

					} else {
						// Clearing dropMoveCount here stops the second and third cases from
						// applying on later frames.
						if( (dropRow==y && dropColumn==x) ||
								(gameState.getMode()==3 && dropColumn>=gameState.getColumns() && dropColumn%gameState.getColumns()==x) ) {
							dropMoveCount = -1;
						}

						switch(gameState.getCell(y, x)) {
							case PLAYER_1:
								pieceBitmap = renderer.player1Piece;
								break;
							case PLAYER_2:
								pieceBitmap = renderer.player2Piece;
								break;
							default:
								pieceBitmap = null;
								break;
						}

						if(pieceBitmap!=null && !pieceBitmap.isRecycled()) {
							canvas.drawBitmap(pieceBitmap, (int)(cx - (renderer.pieceSize*0.5f)),
									(int)(cy - (renderer.pieceSize*0.5f)), null);
						}
					}
				}
			}

			// Markers go above the front board pass and the overlay goes on top of everything.
			renderer.drawMarkers(canvas, gameState);

			renderer.drawBoard(canvas, hoverColumn, gameState, false, themeManager);

			renderer.drawOverlay(canvas, gameState, themeManager);

		} catch(NullPointerException e0) {
			// This is a safety measure to avoid any possible crashes with a planned rebuild
			reset();
		}
	}

	private void playDropSound() {
		if(!this.muted) {
			settings.playSound(this.getContext(), 2);
		}
	}

	private void playWinSound() {
		if(!this.muted) {
			settings.playSound(this.getContext(), 7);
		}
	}

	public void setHoverColumn(int column) {
		hoverColumn = column;
	}

	/**
	 * Eases an offset from 0 to one row spacing over 500 ms, with the timer starting on the first
	 * call after animationStart is zeroed; at or past the end it returns the full spacing and sets
	 * STATIC.
	 */
	private float computeDropOffset() {
		if (animationStart==0) {
			animationFrom=0;
			animationTo=Math.abs(renderer.getRowY(0) - renderer.getRowY(1));
			animationDuration=500;
			animationStart = System.currentTimeMillis();
		}

		float value;
		currentTime = System.currentTimeMillis();
		float t = currentTime - animationStart;
		if (t < animationDuration) {
			value = Easing.easeOut(t, animationFrom,
					animationTo - animationFrom, animationDuration);
		} else {
			value = animationTo;
			dropState = DropState.STATIC;
		}

		return value;
	}

	/**
	 * On the first frame picks the bitmap and starts 0.6 piece sizes above the Y of row rows-1,
	 * then eases toward dy over 350 ms with bounce or 250 ms without.
	 */
	private void drawDroppingPiece(final Canvas canvas, final int y, final int x, final float dx, final float dy) {
		if (animationStart==0) {
			// If dropPlayer is neither player, droppingBitmap keeps whatever the last drop used.
			switch(this.dropPlayer) {
				case PLAYER_1:
					this.droppingBitmap = renderer.player1Piece;
					break;
				case PLAYER_2:
					this.droppingBitmap = renderer.player2Piece;
					break;
			}

			animationFrom = renderer.getRowY(gameState.getRows()-1) - (renderer.pieceSize*0.6f);
			animationTo = dy;
			animationDuration = 350;

			if( (themeManager!=null && !themeManager.hasBounce()) ) {
				animationDuration=250;
			}

			animationStart = System.currentTimeMillis();
		}

		currentTime = System.currentTimeMillis();
		float timePassed = currentTime - animationStart;
		if (timePassed < animationDuration) {
			if( (themeManager!=null && themeManager.hasBounce()) ) {
				animatedY = SpringEasing.ease(timePassed, animationFrom,
					animationTo - animationFrom, animationDuration);
			} else {
				animatedY = Easing.easeIn(timePassed, animationFrom,
						animationTo - animationFrom, animationDuration);
			}
		} else {
			// Snaps to the target, ends the drop and zeroes animationStart so the next drop starts
			// a new animation.
			animatedY = dy;
			dropState = DropState.STATIC;
			animationStart = 0;
		}

		if(!droppingBitmap.isRecycled())
			canvas.drawBitmap(droppingBitmap, (int)(dx - (renderer.pieceSize*0.5f)),
					(int)(animatedY - (renderer.pieceSize*0.5f)), null);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		setBoardSize(w, h);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both sizes come straight from the specs whatever their mode, so the view takes all the
		// space it is offered.
		int parentHeight = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);
		int h;

		h=parentHeight;

		setMeasuredDimension(w, h);
	}

	public void reset() {
		// Releases the renderer's resources; needsRebuild makes onDraw load them again.
		renderer.release();
		needsRebuild = true;
	}

	public void stop() {
		// Any dropPiece waiting loop sees this on its next poll and ends the drop.
		this.running = false;
	}

	public void start() {
		this.running = true;
	}
	
	public void setAlignCenter(boolean alignCenter) {
		renderer.setAlignCenter(alignCenter);
	}
	
	public void resetLayout() {
		renderer.resetLayout();
	}
	
	public void refreshLayout() {
		renderer.refreshLayout();
	}

	public void setBottomPadding(int padding) {
		renderer.setBottomPadding(padding);
	}
}
