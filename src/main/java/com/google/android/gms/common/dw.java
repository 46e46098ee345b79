/*
 * Builds, when the class is initialized, a two-element f array holding one dx and one dy.
 */
package com.google.android.gms.common;

final class dw {
   static final f[] FI = new f[]{new dx(f.aa("")), new dy(f.aa(""))};
}
