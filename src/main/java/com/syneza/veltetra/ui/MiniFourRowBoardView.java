package com.syneza.veltetra.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.syneza.veltetra.GameState;
import com.syneza.veltetra.VelteTraApplication;

import riddle.Riddle;

/**
 * A small picture of a board in the skin's colours: a player's disc on the game screen (a 1x1
 * game), or a riddle's start position in the riddle chooser.
 */
public class MiniFourRowBoardView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private GameState data;

    public MiniFourRowBoardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void clear() {
        data = null;
    }

    public void setData(GameState game) {
        data = game;
    }

    /** Shows the riddle's preset moves on its board. */
    public void setRiddleInfo(Riddle riddle) {
        GameState game = new GameState();
        game.setup(riddle.getRows(), riddle.getColumns(), riddle.getMoves(), 1, riddle.isPopOut() ? 3 : 0);
        data = game;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data == null || isInEditMode())
            return;
        BoardTheme theme = VelteTraApplication.getInstance().getGameServices().getThemeSettings();
        int rows = data.getRows(), columns = data.getColumns();
        float cell = Math.min(getWidth() / (float) columns, getHeight() / (float) rows);
        float left = (getWidth() - cell * columns) / 2, top = (getHeight() - cell * rows) / 2;
        // A 1x1 board is just the disc; larger ones get the board behind the holes.
        if (rows * columns > 1) {
            paint.setColor(theme.getRoleColor(BoardTheme.ColorRole.DECORATION));
            canvas.drawRect(left, top, left + cell * columns, top + cell * rows, paint);
        }
        for (int row = 0; row < rows; row++)
            for (int column = 0; column < columns; column++) {
                GameState.Player cellOwner = data.getCell(row, column);
                BoardTheme.ColorRole role = cellOwner == GameState.Player.PLAYER_1 ? BoardTheme.ColorRole.PLAYER_1
                        : cellOwner == GameState.Player.PLAYER_2 ? BoardTheme.ColorRole.PLAYER_2 : BoardTheme.ColorRole.EMPTY;
                paint.setColor(theme.getRoleColor(role));
                // Row 0 is the bottom row.
                canvas.drawCircle(left + cell * (column + 0.5f), top + cell * (rows - row - 0.5f), cell * 0.42f, paint);
            }
    }
}
