/*
 * Runs an overlay view as a notice with a title, a message and up to two buttons. The constructor
 * hides the overlay and looks up its child views, show fills them in and wires the click handlers,
 * and dismiss hides it and drops the handlers. Each tap disables its button, dismisses, then runs
 * its callback. Because dismiss clears the handlers before the callback runs, a callback that
 * calls show again gets a freshly wired dialog. isShowing reads the visibility of the root view.
 */
package dialogs;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syneza.veltetra.R;

public class NoticeDialog {

    private TextView titleText;
    private EditText messageText;
    private Button okButton;
    private Button quitButton;
    private View rootView;

    public NoticeDialog(View overlay) {
        rootView = overlay;
        // The overlay starts hidden, so nothing appears until show is called.
        rootView.setVisibility(View.GONE);
        titleText = (TextView) rootView.findViewById(R.id.noticeTitle);
        messageText = (EditText) rootView.findViewById(R.id.noticeText);
        okButton = (Button) rootView.findViewById(R.id.okButton);
        quitButton = (Button) rootView.findViewById(R.id.quitButton);
    }

    public void dismiss() {
        rootView.setVisibility(View.GONE);
        if (quitButton != null) {
            // With its handler removed, a tap that lands after dismissal runs no callback from the
            // earlier show.
            quitButton.setOnClickListener(null);
        }
        if (okButton != null) {
            okButton.setOnClickListener(null);
        }
    }

    public boolean isShowing() {
        return rootView.getVisibility() == View.VISIBLE;
    }

    public void show(String noticeTitle, String noticeMessage, String okText, String quitText, Runnable onOk, Runnable onQuit) {
        titleText.setText(noticeTitle);
        messageText.setText(noticeMessage);
        okButton.setText(okText);
        quitButton.setText(quitText);
        // A null label both hides and disables that button, so show(t, m, "OK", null, r, null)
        // leaves only the OK button.
        if (okText == null) {
            okButton.setEnabled(false);
            okButton.setVisibility(View.GONE);
        } else {
            okButton.setEnabled(true);
            okButton.setVisibility(View.VISIBLE);
        }
        if (quitText == null) {
            quitButton.setEnabled(false);
            quitButton.setVisibility(View.GONE);
        } else {
            quitButton.setEnabled(true);
            quitButton.setVisibility(View.VISIBLE);
        }
        // Final copies let the anonymous handlers capture the callbacks.
        final Runnable cb1 = onOk;
        final Runnable cb2 = onQuit;
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled before dismiss, so a repeat tap can't reach this handler
                // again and run the callback twice.
                okButton.setEnabled(false);
                dismiss();
                if (cb1 != null) cb1.run();
            }
        });
        quitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quitButton.setEnabled(false);
                dismiss();
                if (cb2 != null) cb2.run();
            }
        });
        // The overlay is made visible last, after all texts, states and handlers are in place.
        rootView.setVisibility(View.VISIBLE);
    }

}
