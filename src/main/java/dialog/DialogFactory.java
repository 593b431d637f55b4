package dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;

import androidx.core.content.pm.PackageInfoCompat;

import com.syneza.veltetra.R;

import util.ToolbarHelper;

/**
 * The change-log dialogs: this version's changes, shown until the user closes them once, and the
 * full log on request. Their texts are the HTML strings gm_changelog_recent and gm_changelog_full.
 */
public class DialogFactory {
    /** The app version whose changes the user closed, in the default preferences. */
    private static final String KEY_VERSION = "changelog_version";

    private final Context context;
    private final SharedPreferences preferences;
    private final long version;

    public DialogFactory(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
        version = currentVersion(context);
    }

    /** This version's changes were not seen yet: the app is new or was updated. */
    public boolean isNeeded() {
        return preferences.getLong(KEY_VERSION, -1) < version;
    }

    /** The user already closed the dialog for this version. */
    public boolean isDismissed() {
        return preferences.getLong(KEY_VERSION, -1) == version;
    }

    /** This version's changes; closing the dialog in any way marks them seen. */
    public Dialog buildDialog() {
        Dialog dialog = build(R.string.gm_changelog_title, R.string.gm_changelog_recent);
        dialog.setOnDismissListener(d -> preferences.edit().putLong(KEY_VERSION, version).apply());
        return dialog;
    }

    public Dialog createFullChangelogDialog() {
        return build(R.string.gm_changelog_full_title, R.string.gm_changelog_full);
    }

    private Dialog build(int titleId, int htmlId) {
        return new AlertDialog.Builder(context)
                .setTitle(titleId)
                .setMessage(ToolbarHelper.fromHtml(context.getString(htmlId)))
                .setPositiveButton(R.string.gm_changelog_ok_button, null)
                .create();
    }

    private static long currentVersion(Context context) {
        try {
            return PackageInfoCompat.getLongVersionCode(context.getPackageManager().getPackageInfo(context.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
