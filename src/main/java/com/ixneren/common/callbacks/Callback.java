package com.ixneren.common.callbacks;

/**
 * Receives a value from a task, such as its progress or its outcome.
 */
public interface Callback<T> {
	void call(T value);
}
