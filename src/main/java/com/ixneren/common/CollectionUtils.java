package com.ixneren.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CollectionUtils {

	/**
	 * Unlike Arrays.asList, the list can grow.
	 */
	@SafeVarargs
	public static <T> List<T> asList(T... items) {
		return new ArrayList<T>(Arrays.asList(items));
	}
}
