/*
 * Static helpers that measure a string's pixel bounds with a Paint and search for the largest text
 * size that fits a given height or width.
 */
package com.priveDex;

import android.graphics.Paint;
import android.graphics.Rect;

public class TextTools {
	static final int SEARCH_START = 3;
	public static int lastExtraChars = 0;

	/**
	 * Steps the size down from 200 by one until the text bounds' height is strictly below height,
	 * so 199 is returned if 200 is just too tall; it works on a copy so the caller's paint keeps
	 * its size.
	 */
	public static int getBestTextSizeByHeight(String text, float height, Paint textp) {
		Paint textPaint = new Paint(textp);
		Rect bounds = new Rect();
		int current_size = 200;

		while (true) {
			textPaint.setTextSize(current_size);
			textPaint.getTextBounds(text, 0, text.length(), bounds);

			if (bounds.height() < height)
				return current_size;
			current_size--;
		}
	}

	/**
	 * Same downward search as the height version, but tested against the bounds' width.
	 */
	public static int getBestTextSizeByWidth(String text, float width, Paint textp) {
		Paint textPaint = new Paint(textp);
		Rect bounds = new Rect();
		int current_size = 200;

		while (true) {
			textPaint.setTextSize(current_size);
			textPaint.getTextBounds(text, 0, text.length(), bounds);

			if (bounds.width() < width)
				return current_size;
			current_size--;
		}
	}

	public static int getTextWidth(String text, Paint p) {
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		return bounds.right - bounds.left;
	}

	public static int getTextHeight(String text, Paint p) {
		Rect bounds = new Rect();
		p.getTextBounds(text, 0, text.length(), bounds);
		return bounds.bottom - bounds.top;
	}

}
