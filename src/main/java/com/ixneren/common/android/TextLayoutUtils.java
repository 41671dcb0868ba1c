/*
 * Helpers for placing and fitting text drawn with a Paint: an x position or baseline y for an
 * alignment inside an area, width from text bounds, space collapsing, line breaking at delimiters,
 * and shrinking text size to fit. wrapText runs collapseWhitespace first, so its character counts
 * see single spaces.
 */
package com.ixneren.common.android;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class TextLayoutUtils {
	public enum HorizontalAlignment {
		LEFT,
		CENTER,
		RIGHT
	}
	
	public enum VerticalAlignment {
		TOP,
		CENTER,
		BOTTOM
	}
	
	public static float getHorizontalTextX(  float textX,
			                                 float textAreaWidth, 
			                                 HorizontalAlignment alignment, 
			                                 Paint paint,
			                                 String text) {
		float align = textX;
		if (alignment != HorizontalAlignment.LEFT) {
			Rect bounds = new Rect();
			paint.getTextBounds(text, 0, text.length(), bounds);
			if (alignment == HorizontalAlignment.RIGHT) {
				align = textAreaWidth - 1.0f - bounds.width();
			} else if (alignment == HorizontalAlignment.CENTER) {
				// Centres between textX and textAreaWidth. For example, textX 10, width 200 and
				// text bounds 50 give 10 + (200 - 10 - 50) / 2 = 80.
				float center = textX + (textAreaWidth - textX - bounds.width())
						/ 2.0f;
				align = center;
			} else {
				align = 0;
			}
		}
		
		return align;
	}

	public static int measureTextWidth(String label, Paint paint) {
		Rect rect = new Rect();
		paint.getTextBounds(label, 0, label.length(), rect);
		return rect.width();
	}
	
	public static float getVerticalTextY( float textY,
			                              float textAreaHeight,
			                              VerticalAlignment alignment,
			                              Paint paint) {
		float verticalTranslationPx;
		// Vertical alignment
		Paint.FontMetrics metrics = paint.getFontMetrics();
		// Returns a baseline. Ascent is negative, so subtracting it moves the baseline down from
		// the top. With ascent -20 and descent 5 in a 100-high area at textY 0: TOP gives 20,
		// BOTTOM gives 94, and CENTER gives 50 + 7.5 = 57.5.
		switch (alignment) {
		case TOP:
			verticalTranslationPx = textY - metrics.ascent;
			break;
		case BOTTOM:
			verticalTranslationPx = textAreaHeight - 1 - metrics.descent;
			break;
		case CENTER:
			float center = textY + (textAreaHeight - textY) / 2;
			verticalTranslationPx = center - (metrics.ascent + metrics.descent)
					/ 2;
			break;
		default:
			verticalTranslationPx = 0;
			break;
		}

		return verticalTranslationPx;
	}

	public static String collapseWhitespace(String s) {

		StringBuilder sb = new StringBuilder();

		s = s.trim();
		// Starting with a space as the last character is harmless, because trim has removed
		// leading spaces.
		char last = ' ';
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Skips a character only when it is a space following another space, so runs of spaces
			// become one. Tabs and newlines are kept.
			if (c != ' ' || c != last) {
				sb.append(c);
				last = c;
			}
		}

		return sb.toString();
	}

	public static List<String> wrapText(String text, int charsPerLine) {
		List<String> lines = new ArrayList<String>();

		final String delims = " .,;:-+";
		String caption = collapseWhitespace(text);

		int lineStart = 0;
		int lastDelim = 0;
		for (int i = 0; i < caption.length(); i++) {
			boolean isDelimiter = delims.indexOf(caption.charAt(i)) >= 0;

			if (isDelimiter) {
				lastDelim = i;
			}

			// flush a line when it reaches the needed length
			if (i - lineStart >= charsPerLine - 1) {
				// With no delimiter since the line start, the line is cut at the current index.
				// For example, "hello world again" with charsPerLine 10 gives "hello", "world" and
				// "again".
				if (lastDelim == lineStart) {
					lastDelim = i;
				}
				lines.add(caption.substring(lineStart, lastDelim + 1).trim());

				// The next line starts just after the break point, so the delimiter stays on the
				// previous line and trim removes it if it is a space.
				lineStart = lastDelim + 1;
				lastDelim = lineStart;
			}
		}

		// add last few words (less than a full line)
		if (lineStart < caption.length()) {
			// Adds the remainder that never reached charsPerLine; empty input gives an empty list.
			lines.add(caption.substring(lineStart).trim());
		}

		return lines;
	}
	
	public static void shrinkTextToWidth(Paint paint, String captionLine, float width) {
		float w = TextLayoutUtils.measureTextWidth(captionLine, paint);
		if (w > width) {
			// Scales the size so the text lands at about 95% of the width. For example, text 200
			// wide, a limit of 150 and size 40 give 40 × 0.7125 = 28.5.
			float ratio = width * .95f / w;
			paint.setTextSize(ratio * paint.getTextSize());
		}
	}
}
