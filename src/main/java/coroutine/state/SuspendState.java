package coroutine.state;

import x2.a_2;
import x2.b_2;

public enum SuspendState {

   COROUTINE_SUSPENDED(),
   UNDECIDED(),
   RESUMED();

   private static final a_2 entries = b_2.a(values());
}
