/*
 * Implements ActivityHook with lifecycle and visibility methods that do nothing, a banner height
 * of zero, and create returning this same instance.
 */
package ads;

import android.app.Activity;
import android.content.Context;

public class NoOpActivityHook implements ActivityHook {

   @Override
   public void onDestroy(Context context) {
   }

   @Override
   public int getBannerHeight(Activity activity) {
      return 0;
   }

   @Override
   public void onPause(Context context) {
   }

   @Override
   public void hide() {
   }

   @Override
   public void onResume(Context context) {
   }

   @Override
   public ActivityHook create(int adViewId, Activity activity) {
      // Returns itself, ignoring adViewId and activity.
      return this;
   }

   @Override
   public void show() {
   }
}
