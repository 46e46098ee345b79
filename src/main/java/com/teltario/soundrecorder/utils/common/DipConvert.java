/*
 * Reads the display metrics from the context's resources to report screen size in pixels and in
 * density-independent pixels. pixtodip converts with dp = px * 160 / densityDpi. The width and
 * height dip helpers feed it the screen's pixel sizes.
 */
package com.teltario.soundrecorder.utils.common;

import android.content.Context;
import android.util.DisplayMetrics;

public class DipConvert {
	
	// converts pixels to dip; -1 means the screen width
	static public int pixtodip(Context context,int wid){
	      final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	      final int scale = dm.densityDpi;
	      final int sw=dm.widthPixels;
	      final int valueInPixels = -1==wid?sw:wid;
	      // Example: 1080 px at 480 dpi gives 1080*160/480 = 360 dp. The product is divided in int
	      // arithmetic, so any fraction is truncated before the cast.
	      final int dp = (int)(valueInPixels*160/scale);
	      return dp;
	  }
	 static public int getdensityDpi(Context context){
		  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
		  final int sd=dm.densityDpi;
		  return sd;
		  }
	 static public int getswWidthDip(Context context){
		  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	  	  // Passes -1 so that pixtodip uses widthPixels in place of an explicit value.
	  	  final int swdip=pixtodip(context,-1);
	  	  return swdip;
		  }
	 static public int getHeightDip(Context context){
		  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	  	  final int sh=dm.heightPixels;
	  	  // The height goes through the same formula. For example, 1920 px at 480 dpi gives 640
	  	  // dp.
	  	  final int shdip=DipConvert.pixtodip(context,sh);
	  	  return shdip;
		  }
	 static public int getHeightPix(Context context){
		  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	  	  final int sh=dm.heightPixels;
	  	  return sh;
		  }
	 static public int getWidPix(Context context){
		  final DisplayMetrics dm = context.getResources().getDisplayMetrics();
	  	  final int sw=dm.widthPixels;
	  	  return sw;
		  }

}
