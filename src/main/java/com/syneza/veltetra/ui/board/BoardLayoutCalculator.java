package com.syneza.veltetra.ui.board;

import android.graphics.Rect;

/**
 * This class calculates the size and position of all elements composing the
 * board, given the area available.
 */
public class BoardLayoutCalculator {

    private final Rect bounds;
    private final int rows;
    private final int columns;
    /**
     * y limit that the overlay and indicator below the board never pass.
     */
    private final int maxY;
    private final int viewWidth;

    public BoardLayoutCalculator(
            int rows,
            int columns,
            Rect bounds,
            int viewWidth,
            int maxY) {

        this.columns = columns;
        this.rows = rows;
        this.bounds = bounds;
        this.viewWidth = viewWidth;
        this.maxY = maxY;
    }

    /**
     * Gets the size (in pixels) of each cell.
     *
     * The base below the board is left out of the fit when the requested scale
     * does not fit or the bounds are small, unless keepBase is set.
     *
     * @return the size (in pixels) of the cell.
     */
    private int computeCellSize(float scale, boolean keepBase) {

        // The base is left out when the requested scale × 60 px exceeds the cell that fits with
        // it. For example, scale 1.5 asks for 90 px but only 80 fit.
        final boolean offsets =
                (int)(scale * 60) > 0 &&
                        (int)(scale * 60) > computeFitCellSize(true);
        final boolean smallScreen;
        if (offsets) {
            smallScreen = true;
        } else {
            // Bounds of 240 px or less in either direction also leave the base out.
            smallScreen = !(bounds.width() > 240 && bounds.height() > 240);
        }

        boolean noMargins = false;
        // keepBase always keeps the base in the fit.
        if (!keepBase) {
            noMargins = smallScreen;
        }

        if (noMargins) {
            return computeFitCellSize(false);
        } else {
            return computeFitCellSize(true);
        }
    }

    /**
     * @param withBase true to include the base below the board in the fit
     * @return the largest cell size, in pixels, for which the board fits in the bounds
     */
    private int computeFitCellSize(boolean withBase) {

        // Size in cell units: one per slot, 0.22 per gap (one gap more than slots) and 0.2 of
        // border. For 7 × 6 slots that is 8.96 wide and 7.74 high.
        float dropBoardWidth = (columns + 1) * 0.22f + 0.2f + columns;
        float dropBoardHeight = (rows + 1) * 0.22f + 0.2f + rows;

        if (withBase) {
            // The base is about 4.8% wider than the board, and its height is 0.070028 of its
            // width, as in createLayout.
            dropBoardWidth *= 1.048387f;
        }

        float offset = (withBase) ? 0.070028014f * dropBoardWidth : 0;

        // Example, 1000 × 1000 px, 7 × 6 slots with base: 1000 / 9.4335 rounds down to 106 and
        // 1000 / 9.2378 to 108, so the cell is 106 px.
        final double maxCellWidth = Math.floor(
                (double) bounds.width() /
                        (dropBoardWidth + 0.04f));
        // 0.84 covers the 0.8-cell margin above the board plus 0.04.
        final double maxCellHeight = Math.floor(
                (double) bounds.height() /
                        (dropBoardHeight + 0.84000003f + offset));

        return (int) Math.min(maxCellWidth, maxCellHeight);
    }

    private BoardLayout.Overlay createHint(float scale, BoardLayout.Frame frame, BoardLayout.Base base) {

        // No overlay when the base already reaches maxY.
        if (base.top + base.height >= maxY) {
            return null;
        }

        // The overlay starts 0.29 cells above the frame bottom, spans the view width and is cut at
        // maxY.
        float hintTop = (frame.top + frame.height) - (scale * 0.29f);
        float hintHeight = (scale * 3.5f);

        if (hintTop + hintHeight > maxY) {
            hintHeight = (maxY - hintTop);
        }

        return new BoardLayout.Overlay(
                0,
                hintTop,
                viewWidth,
                hintHeight);
    }

    private BoardLayout.Indicator createIndicator(BoardLayout.Overlay hint) {
        if (hint == null) {
            return null;
        }

        // Starts one pixel above the overlay bottom, so the two overlap, and runs down to maxY.
        float shadowTop = (hint.top + hint.height) - 1;
        float shadowHeight = ((maxY - (hint.top + hint.height)) + 1);

        if (shadowTop >= maxY) {
            return null;
        }

        return new BoardLayout.Indicator(
                0,
                shadowTop,
                viewWidth,
                shadowHeight);
    }

    public BoardLayout createLayout(
            float scale,
            boolean keepBase,
            boolean hideHint,
            boolean centered,
            boolean alignTop) {

        float cellSize = computeCellSize(scale, keepBase);
        // Discs are 16.5% larger than a cell, while the slot pitch is 1.22 cells.
        float discSize = cellSize * 1.165f;

        float dropBoardWidth = (columns + 1) * 0.22f + 0.2f + columns;
        float baseFactor = 1.048387f * dropBoardWidth;

        final float baseWidth = baseFactor * cellSize;
        final float baseHeight = 0.070028014f * baseFactor * cellSize;
        final float boardWidth = dropBoardWidth * cellSize;

        final float boardHeight = ((rows + 1) * 0.22f + 0.2f + rows) * cellSize;

        final float margin = cellSize * 0.8f;

        final float boardX, baseX;
        // Not centered and the base fits: the base is aligned near the left bound and the board
        // centered on it. Otherwise the board is centered in the bounds and the base under it,
        // possibly wider than the bounds.
        if (!centered && !(baseWidth > bounds.width())) {
            baseX = bounds.left + (cellSize * 0.02f);
            boardX = ((baseWidth - boardWidth) * 0.5f) + baseX;
        } else {
            boardX = bounds.left + (bounds.width() - boardWidth) * 0.5f;
            baseX = boardX - ((baseWidth - boardWidth) * 0.5f);
        }

        final float boardY;
        if (alignTop) {
            boardY = bounds.top + margin;
        } else {
            // centered vertically together with the margin and the base
            boardY = bounds.top + (bounds.height() - (margin + boardHeight + baseHeight)) * 0.5f + margin;
        }

        // The board never starts above the top margin, even when centering would put it there.
        final float finalBoardY =
                (boardY < bounds.top + margin) ? bounds.top + margin : boardY;

        // The base overlaps the frame bottom by one pixel.
        final float baseY = finalBoardY + boardHeight - 1;
        BoardLayout.Frame frame =
                new BoardLayout.Frame(
                        boardX,
                        finalBoardY,
                        boardWidth,
                        boardHeight);

        BoardLayout.Base base =
                new BoardLayout.Base(
                        baseX,
                        baseY,
                        baseWidth,
                        baseHeight);

        BoardLayout.Overlay hint = (hideHint) ? null : createHint(cellSize, frame, base);
        BoardLayout.Indicator indicator = createIndicator(hint);

        return new BoardLayout(
                rows,
                columns,
                margin,
                cellSize,
                discSize,
                frame,
                base,
                hint,
                indicator);

    }
}
