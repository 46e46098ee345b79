/*
 * Builds, when the class is initialized, a two-element f array holding one dA and one dB.
 */
package com.google.android.gms.common;

final class dz {
   static final f[] FI = new f[]{new dA(f.aa("")), new dB(f.aa(""))};
}
