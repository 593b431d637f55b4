package ads;

import android.app.Activity;
import android.content.Context;

public class NoOpActivityHook implements ActivityHook {

   @Override
   public void onAttach(Context context) {
   }

   @Override
   public int getPriority(Activity activity) {
      return 0;
   }

   @Override
   public void onDetach(Context context) {
   }

   @Override
   public void onReset() {
   }

   @Override
   public void onResume(Context context) {
   }

   @Override
   public ActivityHook forActivity(int priority, Activity activity) {
      return this;
   }

   @Override
   public void reset() {
   }
}
