/*
 * Wraps Message.obtain to build pooled Messages with no target Handler, setting the what code and
 * arg1, plus arg2 (0 when omitted).
 */
package com.teltario.soundrecorder.service.utils;

import android.os.Message;

public class MessagerHelper {
	public static Message getMessage(int msg,int arg1)
	{
		return Message.obtain(null,msg,arg1,0);
	}
	
	public static Message getMessage(int msg,int arg1,int arg2)
	{
		return Message.obtain(null,msg,arg1,arg2);
	}
	
	public static Message getEmptyMessage(int msg)
	{
		return Message.obtain(null,msg);
	}

}
