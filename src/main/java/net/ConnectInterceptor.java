package net;

import q3.d0_2;
import q3.x_2;

import w3.g_2;

public final class ConnectInterceptor implements x_2 {

   public static final ConnectInterceptor instance = new ConnectInterceptor();

   private ConnectInterceptor() {
   }

   @Override
   public d0_2 a(x_2.a_2 chain) {
      g_2 realChain = (g_2)chain;
      // Proceed with the original request on a copy of the chain
      return g_2.d(realChain, 0, realChain.e().t(realChain), null, 0, 0, 0, 61, null).a(realChain.i());
   }
}
