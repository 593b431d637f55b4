package ads;

import android.app.Activity;
import android.content.Context;

public interface ActivityHook {

   void onAttach(Context context);

   int getPriority(Activity activity);

   void onDetach(Context context);

   void onReset();

   void onResume(Context context);

   ActivityHook forActivity(int priority, Activity activity);

   void reset();
}
