/*
 * Holds the ViewCallback objects attached to one view and invokes them in reverse order.
 */
package view.tags;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

final class CallbackList {

   private final ArrayList<ViewCallback> callbacks = new ArrayList();

   public CallbackList() {
   }

   public final void invokeAll() {
      // The last registered callback runs first
      for(int index = CollectionsKt.getLastIndex(this.callbacks); -1 < index; --index) {
         ((ViewCallback)this.callbacks.get(index)).invoke();
      }

   }
}
