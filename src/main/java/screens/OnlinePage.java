/*
 * Base type for the online screens: subclasses supply the title, view, theming and loading flag,
 * while going back defaults to allowed and the pause, resume, show and hide hooks default to doing
 * nothing.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.syneza.veltetra.ui.BoardTheme;

public abstract class OnlinePage {
    public abstract void attachToHost(Activity activity, BoardTheme theme, View root);
    public abstract String getTitle();
    public abstract View createView(Context context);
    public boolean canGoBack() {
        return true;
    }
    public abstract boolean isLoading();
    public void onPause(Context context) {}
    public void onResume(Context context) {}
    public void onShow() {}
    public void onHide() {}
}
