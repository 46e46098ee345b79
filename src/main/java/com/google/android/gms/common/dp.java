/*
 * Passes its constructor bytes to ce and overrides hR with a fixed value from f.aa.
 */
package com.google.android.gms.common;

final class dp extends ce {
   dp(byte[] bs) {
      super(bs);
   }

   @Override
   protected final byte[] hR() {
      return f.aa("");
   }
}
