package com.ixneren.common.android;

import android.graphics.Path;
import android.graphics.RectF;

/**
 * A path read from SVG path data with absolute commands M, L, C, S and Z, such as
 * "M -.5 -.25 L .5 -.25 L .5 .25 L -.5 .25 Z". Numbers may follow each other without a space,
 * as in "L.261 -.323", and a command letter may be left out when it repeats. The bounds take in
 * every point, control points included.
 */
public class GeneralPath {
	private final Path path = new Path();
	private RectF bounds;

	private final String data;
	private int pos;

	private GeneralPath(String data) {
		this.data = data;
	}

	/**
	 * Throws IllegalArgumentException for a command other than the five or a number missing.
	 */
	public static GeneralPath fromString(String data) {
		GeneralPath generalPath = new GeneralPath(data);
		generalPath.parse();
		return generalPath;
	}

	/**
	 * A copy; empty when the path has no points.
	 */
	public RectF getBounds() {
		return bounds != null ? new RectF(bounds) : new RectF();
	}

	/**
	 * Replaces out's contents with this path.
	 */
	public void toPath(Path out) {
		out.set(path);
	}

	private void parse() {
		char command = 0;
		char previous = 0;
		float x = 0, y = 0, startX = 0, startY = 0, controlX = 0, controlY = 0;
		while (skipSeparators()) {
			char c = data.charAt(pos);
			if (Character.isLetter(c)) {
				command = c;
				pos++;
			} else if (command == 0 || command == 'Z') {
				throw new IllegalArgumentException("Number without a command at " + pos + " in " + data);
			}
			switch (command) {
			case 'M':
				x = startX = number();
				y = startY = number();
				path.moveTo(x, y);
				include(x, y);
				// Coordinates repeated after a move are lines.
				command = 'L';
				break;
			case 'L':
				x = number();
				y = number();
				path.lineTo(x, y);
				include(x, y);
				break;
			case 'C':
			case 'S':
				float x1, y1;
				if (command == 'C') {
					x1 = number();
					y1 = number();
				} else if (previous == 'C' || previous == 'S') {
					// The first control point mirrors the last one about the current point.
					x1 = 2 * x - controlX;
					y1 = 2 * y - controlY;
				} else {
					x1 = x;
					y1 = y;
				}
				controlX = number();
				controlY = number();
				x = number();
				y = number();
				path.cubicTo(x1, y1, controlX, controlY, x, y);
				include(x1, y1);
				include(controlX, controlY);
				include(x, y);
				break;
			case 'Z':
				path.close();
				x = startX;
				y = startY;
				break;
			default:
				throw new IllegalArgumentException("Unsupported path command " + command + " in " + data);
			}
			previous = command;
		}
	}

	private void include(float x, float y) {
		if (bounds == null) {
			bounds = new RectF(x, y, x, y);
		} else {
			bounds.union(x, y);
		}
	}

	/**
	 * Skips blanks and commas; false at the end of the data.
	 */
	private boolean skipSeparators() {
		while (pos < data.length() && (Character.isWhitespace(data.charAt(pos)) || data.charAt(pos) == ',')) {
			pos++;
		}
		return pos < data.length();
	}

	private float number() {
		if (!skipSeparators()) {
			throw new IllegalArgumentException("Number missing at the end of " + data);
		}
		int start = pos;
		if (data.charAt(pos) == '-' || data.charAt(pos) == '+') {
			pos++;
		}
		boolean dot = false;
		while (pos < data.length()) {
			char c = data.charAt(pos);
			if (c == '.' && !dot) {
				dot = true;
			} else if (c == 'e' || c == 'E') {
				pos++;
				if (pos < data.length() && (data.charAt(pos) == '-' || data.charAt(pos) == '+')) {
					pos++;
				}
				continue;
			} else if (!Character.isDigit(c)) {
				break;
			}
			pos++;
		}
		try {
			return Float.parseFloat(data.substring(start, pos));
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Bad number at " + start + " in " + data, e);
		}
	}
}
