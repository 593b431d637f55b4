/*
 * A vertical LinearLayout that inflates its own title, description and progress children into
 * itself and fills the two texts once from XML attributes. After that, its setters update each
 * child in place, and the bar's value and visibility are set separately.
 */
package com.syneza.veltetra.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syneza.veltetra.R;

/**
 * A big menu button: a title, a description and a progress bar that shows only when asked for.
 * The layout gives the first texts with the smartTitle and smartDescription attributes.
 */
public class SmartButton extends LinearLayout {
    private final TextView title;
    private final TextView description;
    private final ProgressBar progress;

    public SmartButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setBackgroundResource(R.drawable.smart_button_bg);
        // 12 dp in pixels, rounded: at density 2.0 this gives 24 px of padding on every side.
        int padding = Math.round(12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setClickable(true);
        // Attaching to this view (true) makes the inflated views its own children, so the
        // findViewById calls below must come after this line.
        LayoutInflater.from(context).inflate(R.layout.smart_button, this, true);
        title = findViewById(R.id.smart_title);
        description = findViewById(R.id.smart_description);
        progress = findViewById(R.id.smart_progress);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SmartButton);
        // getText gives null for an attribute the layout leaves out, which leaves that TextView
        // empty.
        title.setText(a.getText(R.styleable.SmartButton_smartTitle));
        description.setText(a.getText(R.styleable.SmartButton_smartDescription));
        a.recycle();
    }

    public void setText(int resId) {
        title.setText(resId);
    }

    public void setDescription(int resId) {
        description.setText(resId);
    }

    public void setDescription(String text) {
        description.setText(text);
    }

    public void setProgress(int value, int max) {
        // Max is set before progress so the value is clamped against the new max rather than the
        // old one.
        progress.setMax(max);
        progress.setProgress(value);
    }

    public void setProgressVisible(boolean visible) {
        // GONE, not INVISIBLE, so a hidden bar takes no space and the button shrinks to its two
        // texts.
        progress.setVisibility(visible ? VISIBLE : GONE);
    }
}
