/*
 * Sets a TextView's text and cuts it with "..." when it is too wide. Width counts each character
 * outside 0x00-0xFF as two units, and the cut is made by GBK byte length. handleTextView measures
 * the text with getWordCount, then either shows the whole string or asks subStr for the shortened
 * part. A lazily created shared instance is reached through getInstance.
 */
package com.teltario.soundrecorder.utils;

import android.widget.TextView;

import java.io.UnsupportedEncodingException;

public class WidgetUtil {

	private static WidgetUtil mInstance = null;

	public static WidgetUtil getInstance() {
		if (mInstance == null) {
			mInstance = new WidgetUtil();
		}

		return mInstance;
	}

	public void handleTextView(TextView textView, String textStr,
			int textMaxLength) {
		// Null or empty text returns at once, so the view keeps whatever text it had before.
		if (null == textStr || textStr.length() == 0) {
			return;
		}
		int textCount = getWordCount(textStr);
		if (textMaxLength >= textCount) {
			textView.setText(textStr.subSequence(0, textStr.length()));
		} else {
			// If the GBK charset is not available, the exception is swallowed and the view is left
			// unchanged.
			try {
				String text = subStr(textStr, textMaxLength) + "...";
				textView.setText(text);
			} catch (UnsupportedEncodingException e) {
			}
		}
	}

	private int getWordCount(String s) {
		int length = 0;
		// Example: "ab中" becomes "ab**", which has length 4.
		length = s.replaceAll("[^\\x00-\\xff]", "**").length();
		return length;
	}

	/**
	 * 一个汉字在GBK中对应2个字节,所以需要按字节判断截取字段的长度,由subSLength 传入
	 * 
	 * @param str
	 * @param subSLength
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String subStr(String str, int subSLength)
			throws UnsupportedEncodingException {
		if (str == null)
			return "";
		else {
			int tempSubLength = subSLength;// 截取字节数

			String subStr = str.substring(0,
					str.length() < subSLength ? str.length() : subSLength);// 截取的子串

			int subSLengthTemp = subStr.getBytes("GBK").length;// 子串字节长度

			// Example: "中文abc" with a limit of 3 bytes. The first cut "中文a" is 5 GBK bytes, "中文"
			// is 4, and "中" is 2, so the loop returns "中".
			while (subSLengthTemp > tempSubLength) { // 如果子串字节长度大于截取字节长度
				subSLength -= 1;// 将子串截点向前移动
				subSLengthTemp = subSLength;
				if (subSLengthTemp > str.length()) {// 子串截点大于字符串长度
					subSLengthTemp = str.length();
				}
				subStr = str.substring(0, subSLengthTemp);// 重新截取子串
				subSLengthTemp = subStr.getBytes("GBK").length;
			}
			return subStr;
		}
	}
}
