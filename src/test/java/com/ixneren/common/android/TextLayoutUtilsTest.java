/*
 * Checks line wrapping to a width of 5 characters.
 */
package com.ixneren.common.android;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextLayoutUtilsTest {

	@Test
	public void wrapTextBreaksAtDelimitersAndCutsLongRuns() {
		// "aaa bbb" would be 7 characters, so each word gets its own line, and the double space
		// leaves no empty line.
		assertEquals(Arrays.asList("aaa", "bbb", "ccc"), TextLayoutUtils.wrapText("aaa  bbb ccc", 5));
		// With no delimiter, a run longer than 5 is cut at 5.
		assertEquals(Arrays.asList("abcde", "fgh"), TextLayoutUtils.wrapText("abcdefgh", 5));
	}
}
