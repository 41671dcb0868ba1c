package com.ixneren.common.android.undo;

import java.util.ArrayList;
import java.util.List;

/**
 * Ordered undo history with a visible position. States after the visible one can be redone; saving
 * a new state drops them.
 */
public class UndoStack {
	private List<UndoState> states = new ArrayList<UndoState>();
	private int visibleState = -1;
	private boolean modified = false;

	/**
	 * Drops the states after the visible one and returns them, then makes the new state visible.
	 */
	public List<UndoState> saveState(UndoState state) {
		List<UndoState> tail = states.subList(visibleState + 1, states.size());
		List<UndoState> dropped = new ArrayList<UndoState>(tail);
		tail.clear();
		states.add(state);
		visibleState = states.size() - 1;
		// The first state is where the history starts, not a change.
		modified |= visibleState > 0;
		return dropped;
	}

	/**
	 * Replaces the visible state in place.
	 */
	public void replaceLastState(UndoState state) {
		states.set(visibleState, state);
		modified = true;
	}

	public boolean hasUndo() {
		return visibleState > 0;
	}

	public boolean hasRedo() {
		return visibleState < states.size() - 1;
	}

	/**
	 * Steps back and returns the state that is visible now, or null when there is nothing to undo.
	 */
	public UndoState undo() {
		if (!hasUndo()) {
			return null;
		}
		visibleState--;
		modified = true;
		return states.get(visibleState);
	}

	public UndoState redo() {
		if (!hasRedo()) {
			return null;
		}
		visibleState++;
		modified = true;
		return states.get(visibleState);
	}

	public UndoState getState(int index) {
		return index < 0 ? null : states.get(index);
	}

	public int getVisibleState() {
		return visibleState;
	}

	/**
	 * The newest state of the type at or before the visible one, or null.
	 */
	public UndoState getPreviousStateOfType(Class<?> type) {
		for (int i = visibleState; i >= 0; i--) {
			if (type.isInstance(states.get(i))) {
				return states.get(i);
			}
		}
		return null;
	}

	/**
	 * The states of the type at or before the visible one, newest first.
	 */
	public List<UndoState> getPreviousStatesOfType(Class<?> type) {
		List<UndoState> result = new ArrayList<UndoState>();
		for (int i = visibleState; i >= 0; i--) {
			if (type.isInstance(states.get(i))) {
				result.add(states.get(i));
			}
		}
		return result;
	}

	/**
	 * The states in effect, oldest first: the redo tail is left out.
	 */
	public Iterable<UndoState> getStates() {
		return new ArrayList<UndoState>(states.subList(0, visibleState + 1));
	}

	public boolean isEmpty() {
		return states.isEmpty();
	}

	public void clear() {
		states.clear();
		visibleState = -1;
	}

	public boolean wasModified() {
		return modified;
	}

	public void setWasModified(boolean modified) {
		this.modified = modified;
	}
}
