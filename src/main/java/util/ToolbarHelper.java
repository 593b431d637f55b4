package util;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * Screen set-up helpers shared by the activities: a layout with its toolbar as the action bar,
 * titles, and HTML text.
 */
public final class ToolbarHelper {
    private ToolbarHelper() {}

    /** Sets the layout and makes its toolbar the action bar, with the up button on inner screens. */
    public static void setupToolbar(int layoutId, int toolbarId, AppCompatActivity activity) {
        activity.setContentView(layoutId);
        Toolbar toolbar = activity.findViewById(toolbarId);
        if (toolbar != null)
            activity.setSupportActionBar(toolbar);
        ActionBar bar = activity.getSupportActionBar();
        if (bar != null && !activity.isTaskRoot())
            bar.setDisplayHomeAsUpEnabled(true);
    }

    /** Shows the window's own action bar, with the up button when homeAsUp is set. */
    public static void setupActionBar(Activity activity, boolean homeAsUp) {
        android.app.ActionBar bar = activity.getActionBar();
        if (bar != null)
            bar.setDisplayHomeAsUpEnabled(homeAsUp);
    }

    public static void setTitle(int resId, Activity activity) {
        setTitle(activity.getString(resId), activity);
    }

    public static void setTitle(CharSequence title, Activity activity) {
        activity.setTitle(title);
    }

    /** Shows an HTML string resource with clickable links. */
    public static void setLinkText(Context context, TextView view, int htmlResId) {
        view.setText(fromHtml(context.getString(htmlResId)));
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static Spanned fromHtml(String html) {
        return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
    }
}
