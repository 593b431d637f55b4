/*
 * Immutable pixel geometry of the board: grid size, margin, cell scale, disc size and four
 * rectangles for the frame, base, overlay and indicator. Each rectangle is a Bounds that keeps its
 * edges and builds a RectF once, so drawing code can pass rect straight to the canvas. The four
 * Bounds subclasses add no behaviour; their distinct types only keep the constructor's rectangle
 * arguments from being swapped. Overlay and indicator may be null when the calculator leaves them
 * out.
 */
package com.syneza.veltetra.ui.board;

import android.graphics.RectF;

/**
 * Positions and sizes of the elements that compose the board layers.
 *
 * @see BoardLayoutCalculator
 */
public class BoardLayout {

    public final float  margin;
    /**
     * Holds the cellSize constructor argument, the cell size in pixels that slot positions are
     * multiples of.
     */
    public final float scale;
    public final float discSize;
    public final int rows;
    public final int columns;
    public final Frame frame;
    /**
     * May be null, so readers check it before drawing.
     */
    public final Overlay overlay;
    public final Base base;
    public final Indicator indicator;

    public BoardLayout(
            int rows,
            int columns,
            float margin,
            float cellSize,
            float discSize,
            Frame boardFrame,
            Base boardBase,
            Overlay hint,
            Indicator shadow) {

        this.columns = columns;
        this.rows = rows;
        this.margin = margin;
        this.scale = cellSize;
        this.discSize = discSize;
        this.frame = boardFrame;
        this.base = boardBase;
        this.overlay = hint;
        this.indicator = shadow;
    }

    public static class Bounds {
        public final float left;
        public final float top;
        public final float width;
        public final float height;
        /**
         * Right and bottom are derived as left + width and top + height; for example left 10, top
         * 20, width 100 and height 50 give a rect of 10, 20, 110, 70.
         */
        public final RectF rect;

        public Bounds(float left, float top, float width, float height) {
            this.left = left;
            this.top = top;
            this.width = width;
            this.height = height;
            this.rect = new RectF(left, top, left + width, top + height);
        }
    }

    static class Frame extends Bounds {
        public Frame(float left, float top, float width, float height) {
            super(left, top, width, height);
        }
    }

    static class Base extends Bounds {
        public Base(float left, float top, float width, float height) {
            super(left, top, width, height);
        }
    }

    static class Overlay extends Bounds {
        public Overlay(float left, float top, float width, float height) {
            super(left, top, width, height);
        }
    }

    static class Indicator extends Bounds {
        public Indicator(float left, float top, float width, float height) {
            super(left, top, width, height);
        }
    }
}
