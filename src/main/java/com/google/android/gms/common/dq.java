/*
 * Builds, when the class is initialized, a two-element f array holding one dr and one ds.
 */
package com.google.android.gms.common;

final class dq {
   static final f[] FI = new f[]{new dr(f.aa("") ), new ds(f.aa("") )};
}
