/*
 * Lifecycle, visibility and banner-height calls that an activity forwards to a banner component,
 * with create returning the hook to use.
 */
package ads;

import android.app.Activity;
import android.content.Context;

public interface ActivityHook {

   void onDestroy(Context context);

   int getBannerHeight(Activity activity);

   void onPause(Context context);

   void hide();

   void onResume(Context context);

   ActivityHook create(int adViewId, Activity activity);

   void show();
}
