/*
 * The three coroutine suspension states, with a Kotlin EnumEntries list built from values() once
 * at class initialization.
 */
package coroutine.state;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum SuspendState {

   COROUTINE_SUSPENDED(),
   UNDECIDED(),
   RESUMED();

   private static final EnumEntries<SuspendState> entries = EnumEntriesKt.enumEntries(values());
}
