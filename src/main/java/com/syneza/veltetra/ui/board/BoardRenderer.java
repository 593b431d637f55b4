package com.syneza.veltetra.ui.board;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import com.syneza.veltetra.GameState;
import com.syneza.veltetra.ui.BoardTheme;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

/**
 * Renderer of the game board.
 *
 * Draws the board, the discs placed on it, the markers and cursor, and runs the
 * animations of discs that are dropped, removed or moved when a column collapses.
 */
public class BoardRenderer {

    // references
    private final WeakReference<BoardListener> listener;
    /**
     * Shared by every marker; drawMarker resets and rebuilds it on each call, so it carries
     * nothing between frames.
     */
    private final Path markerPath;

    // paint and bitmaps for drawing
    private final BoardTheme theme;
    private final BoardBitmapFactory bitmapLoader;
    /**
     * reloadBitmaps swaps in a whole set at once, and volatile makes the new reference visible to
     * a drawing thread. draw, drawDiscs and drawPendingDisc return early while the set is not
     * ready.
     */
    public volatile BoardBitmapFactory.BitmapSet bitmaps = new BoardBitmapFactory.BitmapSet();
    private final Paint discPaint;
    private final Paint hintPaint;
    private final Paint clearPaint;
    private final Paint alphaPaint;

    // disc pool and animation phases
    private final BoardLayout layout;
    private final int viewWidth;
    private final int viewHeight;
    private final Resources resources;
    private boolean animated = true;
    /**
     * Set at start and by reset, which also empties the pool. The next draw rebuilds the discs
     * from the game state.
     */
    private boolean dirty = true;
    private final float boardHeight;
    /**
     * A disc sitting in a cell is keyed "disc-row-column". Discs leaving the board lose that key
     * so findDisc no longer returns them.
     */
    private List<Disc> discs = new LinkedList<>();
    private List<DiscAnimation> animations = new LinkedList<>();
    /**
     * Scratch list reused by updateAnimations; it is always empty between calls.
     */
    private List<DiscAnimation> finishedAnimations = new LinkedList<>();

    // portions of the screen
    private final RectF topBounds;

    public BoardRenderer(Resources resources,
                         int viewWidth,
                         int viewHeight,
                         BoardLayout layout,
                         BoardTheme theme,
                         BoardListener listener) {
        this.resources = resources;
        this.layout = layout;
        this.theme = theme;
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        this.listener = new WeakReference<>(listener);

        clearPaint = new Paint();
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
        discPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        discPaint.setDither(true);
        discPaint.setAntiAlias(true);
        markerPath = new Path();
        hintPaint = new Paint();
        alphaPaint = new Paint();

        // vertical distance between the bottom and the top row, used to scale durations
        boardHeight = Math.abs(rowY(0) - rowY(layout.rows - 1));
        bitmapLoader = new BoardBitmapFactory(theme, viewWidth, layout);

        if (layout.indicator != null) {
            BoardLayout.Bounds indicator = layout.indicator;
            topBounds = new RectF(indicator.left, indicator.top,
                    indicator.width + indicator.left,
                    indicator.height + indicator.top + 2.0f);
        } else {
            topBounds = new RectF();
        }
    }

    //---------------------------------------------------------------------------------------------
    // pool management & animation creation

    private String discKey(int row, int column) {
        return "disc-" + row + "-" + column;
    }

    /**
     * Runs only while dirty, and dirty is set only when the pool is empty, so no cell gets two
     * discs.
     */
    private void createDiscs(final GameState board) {
        dirty = false;
        for (int row = 0; row < board.getRows(); row++) {
            for (int column = 0; column < board.getColumns(); column++) {
                final float x = columnX(column);
                final float y = rowY(row);

                Bitmap discBitmap = null;
                switch (board.getCell(row, column)) {
                    case PLAYER_1:
                        discBitmap = bitmaps.discPlayer1;
                        break;
                    case PLAYER_2:
                        discBitmap = bitmaps.discPlayer2;
                        break;
                }

                if (discBitmap == null) {
                    continue;
                }

                // Discs are placed by their top-left corner, half a disc size up and left of the
                // slot center.
                final float discSize = layout.discSize;
                discs.add(new Disc(discKey(row, column),
                        discBitmap,
                        x - discSize * 0.5f,
                        y - discSize * 0.5f));
            }
        }
    }

    /**
     * Draws a downward triangle centered on the current origin: first black, then a 55% white copy
     * on top, leaving a black outline. The scale stays applied, so callers wrap the call in
     * save/restore.
     */
    private void drawMarker(Canvas canvas, int alpha) {
        markerPath.reset();
        markerPath.moveTo(-layout.scale * 0.25f, -layout.scale * 0.13f);
        markerPath.lineTo(layout.scale * 0.25f, -layout.scale * 0.13f);
        markerPath.lineTo(0, layout.scale * 0.27f);
        markerPath.close();
        discPaint.setStyle(Paint.Style.FILL);
        discPaint.setARGB(alpha, 0, 0, 0);
        canvas.drawPath(markerPath, discPaint);
        canvas.scale(0.55f, 0.55f);
        discPaint.setARGB(alpha, 255, 255, 255);
        canvas.drawPath(markerPath, discPaint);
    }

    private void drawPreview(Canvas canvas, int hint, GameState state, boolean showGhost) {
        // In mode 3 a hint below the column count is a normal drop. Markers then flag the current
        // player's discs in the bottom row.
        if (showGhost && state.getVariant() == 3 && hint < state.getColumns()) {
            for (int column = 0; column < state.getColumns(); column++) {
                if (state.getCell(0, column) == state.getCurrentPlayer()) {
                    float x = columnX(column);
                    float y = rowY(0);
                    canvas.save();
                    canvas.translate(x, y);
                    drawMarker(canvas, 236);
                    canvas.restore();
                }
            }
        }
    }

    private void drawGhost(Canvas canvas, int hint, GameState state) {
        // Hints from the column count upward point at a column to pop out, and hint % count
        // recovers the column.
        if (state.getVariant() == 3 && hint >= state.getColumns()) {
            int column = (hint % state.getColumns());
            for(int row = state.getRows() - 1;row >= 0; row--) {
                if (state.getCell(row, column) != GameState.Player.NONE) {
                    float x = columnX(column);
                    float y = rowY(row);
                    canvas.save();
                    canvas.translate(x, y);
                    // Markers fade with height. With 6 rows, row 0 gets alpha 255 and row 5 gets
                    // 255 − 5 × 205 / 6 ≈ 84.
                    drawMarker(canvas, (int)(255f - row * 205f / state.getRows()));
                    canvas.restore();
                }
            }
        }
    }

    private Disc findDisc(String key) {
        for (Disc disc : discs) {
            if (key.equals(disc.key)) {
                return disc;
            }
        }
        return null;
    }

    /**
     * Duration grows with the distance as a fraction of the board height. Example: minimum 300,
     * full 400, 305 px on a 610 px board gives 300 + 200 = 500 ms.
     */
    private long durationFor(long minimum, long full, float y1, float y2) {
        return minimum + (long) ((Math.abs(y1 - y2) / boardHeight) * full);
    }

    /**
     * Callback to notify when a dropped disk has landed.
     */
    private void notifyDiscLanded() {
        BoardListener callback = listener.get();
        if (callback != null) {
            callback.onDiscLanded();
        }
    }

    /**
     * Callback to notify when an animation has finished.
     */
    private void notifyAnimationEnd() {
        BoardListener callback = listener.get();
        if (callback != null) {
            callback.onAnimationEnd();
        }
    }

    //---------------------------------------------------------------------------------------------
    // operations that modify the board

    /**
     * Collapses a column of disks.
     *
     * The disk in the bottom row is removed and the disks above it move down one row.
     *
     * @param column column to collapse.
     */
    public void collapseColumn(final GameState.Player player, int column) {

        // Positive because row 0 has the largest y, so adding it moves a disc one row down.
        final float distance = rowY(0) - rowY(1);
        // The bottom disc leaves without animation. It must be out of the pool before the discs
        // above are rekeyed, or two discs would share a key.
        final Disc lastDisc = findDisc(discKey(0, column));
        if (lastDisc != null) {
            lastDisc.key = "";
            discs.remove(lastDisc);
        }

        // Rekeying bottom-up keeps keys unique, since each disc takes the key freed by the one
        // below. The first empty cell ends the stack.
        for (int row = 1; row < layout.rows; row++) {
            Disc disc = findDisc(discKey(row, column));
            if (disc == null) {
                break;
            }
            disc.key = discKey(row - 1, column);
            final float x = disc.x;
            final float y = disc.y + distance;

            if (animated) {
                final DiscAnimation animation;
                animation = new MoveAnimation(disc, 500, x, y);
                // Animated, the listener hears once, through the row 1 disc.
                if (row == 1) {
                    animation.setCallback(new Runnable() {
                        @Override
                        public void run() {
                            notifyAnimationEnd();
                        }
                    });
                }

                animations.add(animation);
            } else {
                disc.x = x;
                disc.y = y;
            }
        }
        // Unanimated, or with no disc above the popped one, no animation reports the end, so the
        // listener hears it here, once.
        if (!animated || findDisc(discKey(0, column)) == null) {
            notifyAnimationEnd();
        }
    }

    /**
     * Removes a disk.
     *
     * When animated, the disk moves above the board while fading out and is
     * removed at the end of the animation.
     *
     * @param row row of the disk.
     * @param column column of the disk.
     */
    public void removeDisc(final int row, final int column) {

        final Disc disc = findDisc(discKey(row, column));
        if (disc == null) {
            return;
        }
        // Detached from its cell at once, so a disc dropped into the same cell during the fade is
        // not mistaken for this one.
        disc.key = "";

        if (animated) {
            float x = discLeft(column);
            // bounce true puts the target 1.3 disc sizes above the top row.
            float y = discTop(column, true);
            long duration = durationFor(300, 400, y, disc.y);

            final DiscAnimation moveAnimation = new MoveAnimation(disc, duration, x, y);
            final DiscAnimation fadeAnimation = new FadeAnimation(disc, duration,0);
            // Both animations share one duration, and the disc leaves the pool when the fade ends.
            // Unanimated removal notifies no listener.
            fadeAnimation.setCallback(new Runnable() {
                @Override
                public void run() {
                    discs.remove(disc);
                }
            });
            animations.add(fadeAnimation);
            animations.add(moveAnimation);
        } else {
            discs.remove(disc);
        }
    }

    /**
     * Clears all discs from the board and reset internal state.
     */
    public void reset() {
        // Pending animations are dropped without running their callbacks, so no end notifications
        // follow.
        dirty = true;
        discs.clear();
        animations.clear();
    }

    /**
     * Enables or disables the execution of animations.
     * @param animated true if animations should run, false otherwise.
     */
    public void setAnimated(boolean animated) {
        this.animated = animated;
    }

    /**
     * Advances time for all running animations.
     *
     * If a animation reaches the end of its duration, its callback is run.
     *
     * @param delta time elapsed from the last frame.
     */
    public void updateAnimations(long delta) {
        if (animations.isEmpty()) {
            return;
        }

        // onDiscLanded runs inside this loop through MoveAnimation end actions, so it must not add
        // or remove animations.
        for (DiscAnimation a : animations) {
            a.advance(delta);
            if (a.isFinished()) {
                finishedAnimations.add(a);
            }
        }

        if (finishedAnimations.isEmpty()) {
            return;
        }

        // Callbacks run only after the advance loop, so they may start animations or change the
        // pool. An animation added here is first advanced on the next call.
        for (DiscAnimation a : finishedAnimations) {
            a.runCallback();
            animations.remove(a);
        }

        finishedAnimations.clear();
    }

    public void release() {
        bitmapLoader.release();
    }

    //---------------------------------------------------------------------------------------------
    // drawing methods

    /**
     * Draws the layers of the board.
     *
     * @param canvas where to paint.
     * @param hint number of the column that is underneath the pointer.
     * @param board current state of the board.
     * @param forScreen true to draw the overlay, the indicator and the pending disc;
     *                  false to draw the markers, the frame and the base.
     * @param drawGhost true to draw the markers over the current player's discs in the bottom row.
     */
    public void draw(Canvas canvas, int hint, GameState board, boolean forScreen, boolean drawGhost) {
        // createDiscs reads the disc bitmaps, so the pool is built only once they are loaded.
        if (!bitmaps.ready) {
            return;
        }

        if (dirty) {
            createDiscs(board);
        }

        if (forScreen) {

            // overlay below the board
            if (layout.overlay != null
                    && bitmaps.floorBlurred != null
                    && !bitmaps.floorBlurred.isRecycled()) {
                // clearPaint uses SRC, so these bitmaps replace the destination pixels, alpha
                // included, instead of blending.
                canvas.drawBitmap(bitmaps.floorBlurred, null, layout.overlay.rect, clearPaint);
            }

            // indicator below the overlay
            if (layout.indicator != null
                    && bitmaps.floorShadow != null
                    && !bitmaps.floorShadow.isRecycled()) {
                canvas.drawBitmap(bitmaps.floorShadow, null, topBounds, clearPaint);
            }

            // disc of the current player above the hinted column
            if (hint < board.getColumns()) {
                // Pop-out hints show no pending disc.
                drawPendingDisc(canvas, hint, board);
            }

        } else {

            drawGhost(canvas, hint, board);
            drawPreview(canvas, hint, board, drawGhost);

            // board frame
            if (bitmaps.frame != null && !bitmaps.frame.isRecycled()) {
                canvas.drawBitmap(bitmaps.frame, null, layout.frame.rect, null);
            }

            // stand, only for colorizable themes
            if (theme.isColorizable()
                    && layout.base != null
                    && bitmaps.stand != null
                    && !bitmaps.stand.isRecycled()) {
                canvas.drawBitmap(bitmaps.stand, null, layout.base.rect, null);
            }
        }
    }

    /**
     * Draw all the disks in the pool, included the animations.
     *
     * @param canvas canvas where to paint.
     */
    public void drawDiscs(Canvas canvas) {
        if (!bitmaps.ready) {
            return;
        }

        for (Disc disc : discs) {
            alphaPaint.setAlpha(disc.alpha);
            Bitmap discBitmap = disc.bitmap;
            if (discBitmap != null && !discBitmap.isRecycled()) {
                canvas.drawBitmap(disc.bitmap, disc.x, disc.y, alphaPaint);
            }
        }
    }

    /**
     * Draw the cursor below the hinted column.
     *
     * @param canvas where to draw.
     * @param board board that is being drawn.
     */
    public void drawCursor(Canvas canvas, GameState board) {
        int hint = board.getLastMove();
        // Negative means no column is hinted.
        if (hint < 0) {
            return;
        }

        float x = (int)columnX(hint % board.getColumns());
        // The cursor sits above the top row, and its coordinates are truncated to whole pixels.
        float y = (int)rowY(layout.rows - 1);

        hintPaint.setColor(theme.getShadowColor());
        // Pop-out hints get a small dot; drop hints get a bar 0.8 cells wide.
        if (board.getVariant() == 3 && hint >= board.getColumns()) {
            canvas.drawCircle(x, y - 0.65f * layout.scale, 0.1f * layout.scale, hintPaint);
        } else {
            canvas.drawRect(
                    new Rect(
                            (int) (x - 0.4f * layout.scale), (int) (y - 0.7f * layout.scale),
                            (int) (x + 0.4f * layout.scale), (int) (y - 0.6f * layout.scale)),
                    hintPaint
            );
        }
    }

    /**
     * Draws the disc of the current player above a column.
     *
     * @param canvas where to draw.
     * @param column column to draw the disc in.
     * @param board board that is being modified.
     */
    public void drawPendingDisc(Canvas canvas, int column, GameState board) {
        if (!bitmaps.ready) {
            return;
        }

        if (column < 0) {
            return;
        }

        final Bitmap discBitmap;
        switch (board.getCurrentPlayer()) {
            case PLAYER_1:
                discBitmap = bitmaps.discPlayer1;
                break;
            case PLAYER_2:
                discBitmap = bitmaps.discPlayer2;
                break;
            default:
                // Without a current player no pending disc is drawn.
                return;
        }

        float x = discLeft(column);
        // Columns that allow no pop-out show the disc 1.3 disc sizes above the top row instead of
        // 1.1.
        float y = discTop(column, !board.canPlay(column));

        if (discBitmap == null || discBitmap.isRecycled()) {
            return;
        }
        canvas.drawBitmap(discBitmap, (int)x, (int)y, null);
    }

    /**
     * Draws an oval over every winning cell.
     *
     * @param canvas where to draw.
     * @param board the board to draw.
     */
    public void drawWinningCells(Canvas canvas, GameState board) {
        if (bitmaps.paint == null) {
            return;
        }

        for (int row = board.getRows() - 1; row >= 0; row--) {
            for (int column = 0; column < board.getColumns(); column++) {
                float x = columnX(column);
                float y = rowY(row);
                if (board.isWinningCell(row, column)) {
                    // Each oval covers one cell around the slot center.
                    canvas.drawOval(new RectF(
                            (int) (x - layout.scale * 0.5f), (int) (y - layout.scale * 0.5f),
                            (int) (x + layout.scale * 0.5f), (int) (y + layout.scale * 0.5f)),
                            bitmaps.paint);
                }
            }
        }
    }

    //---------------------------------------------------------------------------------------------
    // settings methods

    /**
     * Adds a disk to the board, animating its fall when animations are enabled.
     *
     * @param player owner of the disc.
     * @param row row where to put the disc in.
     * @param column column where to put the disc in.
     */
    public void dropDisc(final GameState.Player player, final int row, final int column) {

        final float x = columnX(column);
        final float y = rowY(row);

        final Bitmap discBitmap;
        switch (player) {
            case PLAYER_1:
                discBitmap = bitmaps.discPlayer1;
                break;
            case PLAYER_2:
                discBitmap = bitmaps.discPlayer2;
                break;
            default:
                throw new RuntimeException("Dropped disc is not from a player!");
        }

        final float scale = layout.discSize;
        // left/top is the resting place. When animated, the disc first jumps above the column and
        // falls back to it.
        final float left = x - (scale * 0.5f);
        final float top = y - (scale * 0.5f);
        final Disc disc = new Disc(discKey(row, column), discBitmap, left, top);
        discs.add(disc);
        if (animated) {
            disc.x = discLeft(column);
            disc.y = discTop(column, false);
            // A 610 px fall on a 610 px board lasts 300 + 300 = 600 ms.
            long duration = durationFor(300, 300, top, disc.y);

            MoveAnimation animation = new MoveAnimation(disc,
                    duration,
                    left, top);

            // Bounce easing reaches the target before rebounding, so landing and end are reported
            // separately.
            if (theme.isBounceEnabled()) {
                animation.bounce();
            }

            // called when the disk first reaches its destination
            animation.setEndAction(new Runnable() {
                @Override
                public void run() {
                    notifyDiscLanded();
                }
            });

            // called when the animation finishes
            animation.setCallback(new Runnable() {
                @Override
                public void run() {
                    notifyAnimationEnd();
                }
            });
            animations.add(animation);
        } else {
            // Without animation the disc appears in place, and only onAnimationEnd is reported.
            notifyAnimationEnd();
        }
    }

    /**
     * Reloads the bitmaps of the board.
     *
     * @return true if the bitmaps were loaded, false otherwise.
     */
    public boolean reloadBitmaps() {
        // On failure the current set stays in use.
        final BoardBitmapFactory.BitmapSet newBitmaps = bitmapLoader.prepare(resources);
        if (newBitmaps != null) {
            bitmaps = newBitmaps;
            return true;
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------
    // position methods

    /**
     * Calculates the x coordinate based of a column number, the center of the slot.
     *
     * @param column number of the column, starting at 0.
     * @return X
     */
    public float columnX(int column) {
        // Border 0.1 + gap 0.22 + half a cell puts the first slot center 0.82 cells in, and each
        // column adds a cell plus a gap (1.22). With scale 100, column 0 is at left + 82 and
        // column 3 at left + 448.
        return layout.frame.left +
                layout.scale * 0.32f + layout.scale * 0.50f +
                column * 1.22f * layout.scale;
    }

    /**
     * Calculates the Y coordinate based on a row number, the center of the slot.
     *
     * @param row number of the row, starting at 0.
     * @return Y coordinate.
     */
    public float rowY(int row) {
        // Row 0 is the bottom. With scale 100 and 6 rows, row 5 is at top + 82 and row 0 at
        // top + 692.
        return layout.frame.top +
                layout.scale * 0.32f +
                layout.scale * 0.50f +
                (layout.rows - 1 - row) * 1.22f * layout.scale;
    }

    /**
     * Calculates the column number below a pixel of the screen.
     *
     * @param x x coordinate.
     * @param y y coordinate.
     * @param board current state of the game. May be null.
     * @return column below the pointer, starting at 0.
     */
    public int columnAt(float x, float y, GameState board) {
        // Removes the border and half a gap, so each column's hit zone reaches half a gap past
        // both sides of its slot. With scale 100, x = frame.left + 300 gives 279, and 279 / 122
        // floors to column 2.
        float left = x - layout.frame.left - layout.scale * 0.1f - (layout.scale * 0.22f * 0.5f);
        float fromTop = Math.abs(y - rowY(0));
        // True within half a row pitch of the bottom row's center, above or below.
        boolean firstRow = fromTop <= (0.5f * layout.scale * 1.22f);

        // Points left of the first hit zone count as column 0.
        if (left <= 0) {
            return 0;
        }

        // calculate column below pointer
        int column = (int) Math.floor(left / (layout.scale + 0.22f * layout.scale));
        if (column >= layout.columns) {
            column = layout.columns - 1;
        }

        // In mode 3, a touch on the bottom row of a column that allows popping out returns the
        // pop-out code column + layout.columns.
        if (firstRow
                && board != null
                && board.getVariant() == 3
                && board.canPlay(column + layout.columns)) {
            return column + layout.columns;
        }

        return column;
    }

    public float discLeft(int column) {
        return columnX(column) - layout.discSize * 0.5f;
    }

    public float discTop(int column, boolean bounce) {
        // Top of a disc waiting above the column: 1.3 or 1.1 disc sizes above the top row's
        // center, depending on bounce.
        return rowY(layout.rows - 1)
                - (bounce ? layout.discSize * 1.3f : layout.discSize * 1.1f);
    }

    /**
     * @return true if any animation is running, false otherwise
     */
    public boolean hasAnimations() {
        return !animations.isEmpty();
    }

    /**
     * Checks if a point is inside of the board or in the margin above it
     * @param x x coordinate of the point
     * @param y y coordinate of the point
     * @return true if inside, false otherwise
     */
    public boolean isInside(float x, float y) {
        BoardLayout.Frame frame = layout.frame;
        float left = x - frame.left;
        // The margin above the frame counts as inside, so a pointer over the drop area is
        // accepted.
        float top = y - (frame.top - layout.margin);

        if (left >= 0 && left <= frame.width) {
            if (top >= 0 && top <= (frame.height + layout.margin)) {
                return true;
            }
        }
        return false;
    }

    //---------------------------------------------------------------------------------------------

    interface BoardListener {
        /**
         * Called when a dropped disc first touches its target, possibly before a bounce ends.
         */
        void onDiscLanded();
        /**
         * Called when a drop or collapse finishes, or at once when animations are off.
         */
        void onAnimationEnd();
    }
}
