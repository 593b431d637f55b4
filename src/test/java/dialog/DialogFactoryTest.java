/*
 * Checks DialogFactory against the default shared preferences. The recent-changes dialog is due on
 * a first run and not due once it is closed with its positive button. It is due again when the
 * stored "changelog_version" is older than the running one. Opening the full changelog must leave
 * the recent changes still due.
 */
package dialog;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.preference.PreferenceManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class DialogFactoryTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void recentChangesAreDueOnANewVersionUntilClosed() {
        DialogFactory factory = new DialogFactory(activity);
        assertTrue(factory.isNeeded());
        assertFalse(factory.isDismissed());

        AlertDialog dialog = (AlertDialog) factory.buildDialog();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The click's work posted to the main looper is run before a new factory reads the
        // preferences.
        ShadowLooper.idleMainLooper();
        // A new factory reads the stored state afresh rather than any value the old one kept.
        factory = new DialogFactory(activity);
        assertTrue(factory.isDismissed());
        assertFalse(factory.isNeeded());

        // an update: the stored version is older than the running one
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putLong("changelog_version", -1).commit();
        assertTrue(new DialogFactory(activity).isNeeded());
    }

    @Test
    public void fullLogOpensWithoutMarkingTheVersionSeen() {
        DialogFactory factory = new DialogFactory(activity);
        Dialog dialog = factory.createFullChangelogDialog();
        dialog.show();
        assertTrue(dialog.isShowing());
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(message.getText().toString().contains("First version"));
        dialog.dismiss();
        assertTrue(factory.isNeeded());
    }
}
