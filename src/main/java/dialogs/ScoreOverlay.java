/*
 * Drives a score overlay with up to two buttons. reset hides the overlay, the score text and both
 * buttons and drops their handlers. Each set method labels, styles, wires and reveals one button.
 * A button's handler disables it, resets the overlay if asked, then runs its callback.
 * showWithAnimation plays the given animation and reveals the overlay along with any buttons set
 * beforehand.
 */
package dialogs;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.syneza.veltetra.R;

public class ScoreOverlay {

    private TextView scoreText;
    private Button retryButton;
    private Button successButton;
    private View rootView;

    public ScoreOverlay(View overlay) {
        rootView = overlay;
        scoreText = (TextView) overlay.findViewById(R.id.overlay_score_text);
        successButton = (Button) overlay.findViewById(R.id.overlay_score_success_button);
        retryButton = (Button) overlay.findViewById(R.id.overlay_score_retry_button);
        // The overlay starts in the same hidden, unwired state that reset leaves.
        this.reset();
    }

    public void reset() {
        rootView.setVisibility(View.GONE);
        // Dropping the handlers means stale taps after a reset run no earlier callback.
        retryButton.setOnClickListener(null);
        successButton.setOnClickListener(null);
        retryButton.setVisibility(View.GONE);
        successButton.setVisibility(View.GONE);
        scoreText.setVisibility(View.GONE);
    }

    public void setSuccessButton(String text, int backgroundResource, Runnable cb, boolean hide) {
        successButton.setText(text);
        successButton.setBackgroundResource(backgroundResource);
        // Final copies let the anonymous handler capture the flag and the callback.
        final boolean toReset = hide;
        final Runnable response = cb;
        successButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                successButton.setEnabled(false);
                // With hide true, the overlay resets before the callback runs, so a callback that
                // sets new buttons and shows again is not undone.
                if (toReset) {
                    reset();
                }
                if (response != null) response.run();
            }
        });
        // The success button is always enabled when set, unlike the retry button.
        successButton.setEnabled(true);
        successButton.setVisibility(View.VISIBLE);
    }

    public void setRetryButton(String text, int backgroundResource, boolean enable, Runnable cb, boolean hide) {
        retryButton.setText(text);
        retryButton.setBackgroundResource(backgroundResource);
        final boolean toReset = hide;
        final Runnable response = cb;
        retryButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                retryButton.setEnabled(false);
                if (toReset) {
                    reset();
                }
                if (response != null) response.run();
            }
        });
        // The caller chooses whether retry is enabled, so it can be shown but greyed out.
        retryButton.setEnabled(enable);
        retryButton.setVisibility(View.VISIBLE);
    }

    public void showRetryButton(String text) {
        // Shows a disabled retry label with no callback and a background resource of 0, which
        // removes the button's background.
        setRetryButton(text, 0, false, null, false);
    }

    public void showWithAnimation(Context context, int animation) {
        Animation anim = AnimationUtils.loadAnimation(context,
                animation);
        // The animation starts before the view is made visible, so it plays as the overlay
        // appears.
        rootView.startAnimation(anim);
        rootView.setVisibility(View.VISIBLE);
    }

}
