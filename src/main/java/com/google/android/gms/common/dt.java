/*
 * Builds, when the class is initialized, a two-element f array holding one du and one dv.
 */
package com.google.android.gms.common;

final class dt {
   static final f[] FI = new f[]{new du(f.aa("") ), new dv(f.aa("") )};
}
