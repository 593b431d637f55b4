/*
 * Attaches a CallbackList to each view as a tag, creating it on first access. It runs those lists
 * either across the views produced from a given view or across a group's direct children. setFlag
 * stores a boolean under a second tag key.
 */
package view.tags;

import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.ViewGroupKt;
import androidx.core.view.t0_2;

import java.util.Iterator;

public final class ViewKt {

   private static final int callbackTagKey;
   private static final int flagTagKey;

   static {
      callbackTagKey = ResourceIds.callbackTagId;
      flagTagKey = ResourceIds.flagTagId;
   }

   public static final void invokeCallbacksInTree(View view) {
      // Every element produced by t0_2.a(view) is cast to View and has its callbacks run.
      Iterator iterator = t0_2.a(view).iterator();

      while(iterator.hasNext()) {
         View current = (View)iterator.next();
         // A view with no list gets an empty one attached here, and invokeAll then does nothing.
         CallbackList callbacks = getOrCreateCallbacks(current);
         callbacks.invokeAll();
      }

   }

   public static final void invokeCallbacksInChildren(ViewGroup group) {
      // Only direct children are visited, not deeper descendants.
      Iterator iterator = ViewGroupKt.getChildren(group).iterator();

      while(iterator.hasNext()) {
         View child = (View)iterator.next();
         CallbackList callbacks = getOrCreateCallbacks(child);
         callbacks.invokeAll();
      }

   }

   private static final CallbackList getOrCreateCallbacks(View view) {
      // Any non-CallbackList object stored under this key would make this cast throw
      // ClassCastException.
      CallbackList callbacks = (CallbackList)view.getTag(callbackTagKey);
      if(callbacks == null) {
         callbacks = new CallbackList();
         view.setTag(callbackTagKey, callbacks);
      }

      return callbacks;
   }

   public static final void setFlag(View view, boolean flag) {
      // Stored boxed under its own key, apart from the callback list.
      view.setTag(flagTagKey, Boolean.valueOf(flag));
   }
}
