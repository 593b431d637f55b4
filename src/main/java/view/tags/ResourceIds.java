/*
 * Integer constants that ViewKt uses as its View tag keys.
 */
package view.tags;

public final class ResourceIds {

   public static final int callbackTagId = 2131230997;
   public static final int flagTagId = 2131230909;
}
