/*
 * Static online page that inflates its layout once, reuses it on later calls, has an empty title
 * and never reports loading.
 */
package screens;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.syneza.veltetra.R;
import com.syneza.veltetra.ui.BoardTheme;

public class NoPublicIdPage extends OnlinePage {
    private View view;

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public View createView(Context context) {
        // Later calls return the first inflated view, even when given a different context.
        if (this.view == null) {
            this.view = View.inflate(context, R.layout.mu_online_nopublicid, null);
        }
        return this.view;
    }

    @Override
    public boolean isLoading() {
        return false;
    }

    @Override
    public void attachToHost(Activity activity, BoardTheme boardTheme, View content) {
    }
}
