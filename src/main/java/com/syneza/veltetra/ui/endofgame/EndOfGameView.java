package com.syneza.veltetra.ui.endofgame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syneza.veltetra.R;

/**
 * The panel shown over the board when a game ends: an info line (the tally, or a riddle's result),
 * the play-again button, and the offers of another AI level and of the riddles.
 */
public class EndOfGameView extends LinearLayout {
    public interface EndOfGameListener {
        void onPlayAgainClicked();

        void onDifficultyClicked();

        void onPuzzlesClicked();
    }

    private final TextView info;
    private final Button playAgain;
    private final Button difficulty;
    private final Button puzzles;
    private EndOfGameListener listener;

    public EndOfGameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        int pad = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(pad, pad, pad, pad);
        setBackgroundResource(R.color.ingame_end_panel);
        info = new TextView(context);
        info.setTextColor(0xFFFFFFFF);
        info.setTextSize(20);
        info.setGravity(Gravity.CENTER);
        addView(info);
        playAgain = addButton(context, 0);
        difficulty = addButton(context, 1);
        puzzles = addButton(context, 2);
        puzzles.setText(R.string.ingame_end_puzzles);
    }

    private Button addButton(Context context, final int action) {
        Button button = new Button(context);
        button.setTextColor(0xFFFFFFFF);
        button.setBackgroundResource(R.drawable.translucent_black_button);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener == null)
                    return;
                if (action == 0)
                    listener.onPlayAgainClicked();
                else if (action == 1)
                    listener.onDifficultyClicked();
                else
                    listener.onPuzzlesClicked();
            }
        });
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int) (8 * getResources().getDisplayMetrics().density);
        addView(button, lp);
        return button;
    }

    public void setListener(EndOfGameListener listener) {
        this.listener = listener;
    }

    public void setInfoText(String text) {
        info.setText(text);
    }

    /**
     * The button is always shown; a game that went the player's way (a win, a tie, a solved
     * riddle) shows it green, a lost one, offering to try again, dark.
     */
    public void setPlayAgain(String label, boolean won) {
        playAgain.setText(label);
        playAgain.setBackgroundResource(won ? R.drawable.translucent_green : R.drawable.translucent_black_button);
    }

    public void setDifficultyText(int resId) {
        difficulty.setText(resId);
    }

    public void setDifficultyVisible(boolean visible) {
        difficulty.setVisibility(visible ? VISIBLE : GONE);
    }

    public void setPuzzlesVisible(boolean visible) {
        puzzles.setVisibility(visible ? VISIBLE : GONE);
    }
}
