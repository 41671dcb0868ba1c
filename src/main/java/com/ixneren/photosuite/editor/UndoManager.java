/*
 * Controls the editor's undo, redo and compare buttons and moves the image through its undo
 * history. Outside a plugin, undo and redo walk the shared UndoStack, reload stored bitmaps for
 * image states through a BitmapCache using a single-thread executor, and send a local broadcast
 * naming the old and new state types; inside a plugin they act on the active plugin's own stack.
 * The enable, plugin, push, undo and redo paths end in updateButtons, which derives which buttons
 * show, their right margins and which are enabled. release detaches listeners, frees cached memory
 * and shuts the executor.
 */
package com.ixneren.photosuite.editor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.ixneren.common.Proguard;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.bitmapfile.BitmapCache;
import com.ixneren.common.android.undo.ImageState;
import com.ixneren.common.android.undo.MixImageState;
import com.ixneren.common.android.undo.SizeChangeImageState;
import com.ixneren.common.android.undo.UndoStack;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.android.undo.UndoStackHolder;
import com.ixneren.common.callback.ResultCallback;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.editor.plugins.EditorPlugin;
import com.ixneren.photosuite.editor.ui.ShowAllChangesButton;
import com.ixneren.photosuite.lib.R;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UndoManager {
	private static final String TAG = UndoManager.class.getSimpleName();

	/**
	 * Action of the local broadcast sent after undo or redo changes the visible state; the extras
	 * OLD_STATE_TYPE and NEW_STATE_TYPE carry the state class names.
	 */
	public static final String OPERATION_ACTION = UndoManager.class.getName() + ".OPERATION";
	
	private ShowAllChangesButton showAllChangesButton;
	private ImageButton undoButton;
	private ImageButton redoButton;

	/**
	 * isInPlugin routes undo and redo to the active plugin's stack; pluginUndoPending lets compare
	 * be enabled in a plugin even when its stack has nothing to undo.
	 */
	private boolean isInPlugin = false;
	private boolean pluginUndoPending = false;
	/**
	 * When false, updateButtons treats undo, redo and compare as unavailable, so all three buttons
	 * hide.
	 */
	private boolean enabled = true;

	private static final Interpolator decelerateInterpolator = new DecelerateInterpolator();
	private static final Interpolator accelerateInterpolator = new AccelerateInterpolator();
	private static final Interpolator slideInterpolator = new AccelerateInterpolator();

	private EditorView editorView;
	private Context context;
	
	/**
	 * Right margins in pixels: smallMargin (16dp) places the first visible button and each visible
	 * button adds largeMargin (48dp) for the next.
	 */
	private int smallMargin;
	private int largeMargin;

	private BitmapCache bitmapStore;
	/**
	 * One background thread handed to both the bitmap cache and the stack holder; after release it
	 * accepts no new tasks.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	private UndoStackHolder undoStackHolder;

	/**
	 * Wires the buttons found under parent, registers itself with the editor view, and builds the
	 * bitmap cache in the undo directory for mediaId; the closing updateButtons sets the first
	 * button state from the given stack.
	 */
	UndoManager(final Context context,
			           View parent, final EditorView editorView, String mediaId, UndoStack undoStack) {
		super();
		this.context = context;
		this.editorView = editorView;
		editorView.setUndoManager(this);
		showAllChangesButton = (ShowAllChangesButton) parent.findViewById(R.id.show_all_changes);
		// Starts invisible so the first updateButtons that allows comparing shows it with the
		// scale-in animation.
		showAllChangesButton.setVisibility(View.INVISIBLE);
		showAllChangesButton.setOnPressListener(new ShowAllChangesButton.OnPressListener() {
			@Override
			public void onPressUp(View v) {
				editorView.setShowBeforeImage(false);
			}
			
			@Override
			public void onPressDown(View v) {
				// Holding the button shows the before image; releasing it shows the current image
				// again.
				editorView.setShowBeforeImage(true);
			}
		});

		undoButton = (ImageButton) parent.findViewById(R.id.undo);
		redoButton = (ImageButton) parent.findViewById(R.id.redo);

		undoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				undo();
			}
		});

		redoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				redo();
			}
		});

		float marginDp = 16f;		
		smallMargin = (int)DensityUtils.dpToPx(context, marginDp);
		largeMargin = (int)DensityUtils.dpToPx(context, marginDp * 3f);

		String dir = DocumentStorage.getUndoBitmapsDir(context, mediaId);
        bitmapStore = new BitmapCache(0.18, dir);
		undoStackHolder = new UndoStackHolder(undoStack, bitmapStore, executor);

		updateButtons();
	}

	/**
	 * Detaches the listeners, frees the cache's in-memory bitmaps and shuts the executor down;
	 * after shutdown the executor rejects new tasks, so loads and stores should not follow
	 * release.
	 */
	void release() {
		undoButton.setOnClickListener(null);
		redoButton.setOnClickListener(null);
		showAllChangesButton.setOnPressListener(null);
		bitmapStore.clearMemory();
		executor.shutdown();
	}

	void setPendingPluginUndo(boolean pending) {
		pluginUndoPending = pending;
		updateButtons();
	}

	/**
	 * Entering a plugin clears any pending plugin undo, so compare starts disabled until the
	 * plugin reports one.
	 */
	void enterPlugin() {
		AppLog.assertUiThread();

		isInPlugin = true;
        pluginUndoPending = false;
        updateButtons();
    }

	void exitPlugin() {
		AppLog.assertUiThread();
        isInPlugin = false;
        updateButtons();		
	}
	
	/**
	 * Plugin mode is cleared before pushState, which checks that it is off, and the plugin's
	 * result goes onto the main stack as a single state.
	 */
	void exitPluginWithState(UndoState pluginState) {
		AppLog.assertUiThread();
	    isInPlugin = false;
	    pushState(pluginState);		
	}

	/**
	 * Calls updateButtons only when the flag actually changes.
	 */
	public void enable() {
        if (!enabled) {
        	enabled = true;
        	updateButtons();
        }
    }

    public void disable() {
        if (enabled) {
        	enabled = false;
        	updateButtons();
        }
    }

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isModified() {
		return undoStackHolder.getStack().wasModified();
	}

	protected ShowAllChangesButton getShowAllChangesButton() {
		return showAllChangesButton;
	}
	
	protected ImageButton getUndoButton() {
		return undoButton;
	}
	
	/**
	 * Lifts all three buttons by inset pixels above the base margin from resources, e.g. a 24px
	 * base and a 100px inset give a 124px bottom margin.
	 */
	public void setBottomInset(int inset) {
		int bottomMargin = context.getResources().getDimensionPixelOffset(R.dimen.photosuite_editor_undo_redo_margin_bottom) + inset;
		animateBottomMargin(showAllChangesButton, bottomMargin);
		animateBottomMargin(undoButton, bottomMargin);
		animateBottomMargin(redoButton, bottomMargin);
	}
	
	/**
	 * A visible view gets a 200ms slide starting dy below its new place, which is where it sat
	 * before; e.g. margin 10 to 110 gives dy 100, so it animates up from the old spot. Hidden
	 * views just take the new margin, and an unchanged margin does nothing.
	 */
	private void animateBottomMargin(View v, int newBottomMargin) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
		if (lp.bottomMargin != newBottomMargin) {
			if (v.getVisibility() == View.VISIBLE) {
				int dy = newBottomMargin - lp.bottomMargin;
				
				TranslateAnimation translate = new TranslateAnimation(0, 0, dy, 0);
				translate.setDuration(200);
				v.startAnimation(translate);
			}
			lp.bottomMargin = newBottomMargin;
			showAllChangesButton.requestLayout();
		}
	}

	/**
	 * Derives the three flags, then places the visible buttons in order compare, redo, undo, each
	 * next right margin larger by largeMargin. E.g. outside a plugin with only redo available:
	 * redoVisible and compareVisible are true, margins are 16dp, 64dp and 112dp, and compare and
	 * undo show but are disabled.
	 */
	private void updateButtons() {
		 
	    boolean canUndo = false;
	    boolean canRedo = false;
	    boolean canCompare = false;
	    if (enabled) {
	        if (isInPlugin) {
	            EditorPlugin activePlugin = editorView.getActivePlugin();
	            // An unavailable plugin leaves all three flags false, hiding every button.
	            if (activePlugin.isAvailable()) {
	                canUndo = activePlugin.getUndoStack().hasUndo();
	                canCompare = canUndo || pluginUndoPending;
	                canRedo = activePlugin.getUndoStack().hasRedo();
	            }
	        } else {
	            canUndo = undoStackHolder.getStack().hasUndo();
	            canRedo = undoStackHolder.getStack().hasRedo();
	            canCompare = undoStackHolder.getStack().hasUndo();
	        }
	    }
	    
	    // Undo and redo show together whenever either applies; compare shows with them, or alone
	    // when a plugin undo is pending with nothing on the plugin stack.
	    boolean redoVisible = canRedo || canUndo;
	    boolean compareVisible = canCompare || redoVisible;
	        
	    int rightMargin = smallMargin;
	    
	    setButtonVisible(showAllChangesButton, compareVisible, rightMargin);
	    if (compareVisible) {
	        rightMargin += largeMargin;
	    }
	    
	    setButtonVisible(redoButton, redoVisible, rightMargin);
	    
	    if (redoVisible) {
	        rightMargin += largeMargin;
	    }

	    // Undo follows redoVisible too, so it appears disabled when only redo is possible.
	    setButtonVisible(undoButton, redoVisible, rightMargin);
	    
	    showAllChangesButton.setEnabled(canCompare);
	    undoButton.setEnabled(canUndo);
	    redoButton.setEnabled(canRedo);

	}

	/**
	 * A hidden view appears with a 200ms scale-in from its centre, a visible view slides by its
	 * margin change, and a visible view being hidden gets a 150ms scale-out; a view that both
	 * appears and moves gets only the scale-in.
	 */
	private void setButtonVisible(View v, boolean newVisible, int newRightMargin) {
		Animation animation = null;

		boolean wasVisible = v.getVisibility() == View.VISIBLE;

		if (newVisible) {
			RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) v.getLayoutParams();
			int oldRightMargin = lp.rightMargin;
			if (!wasVisible) {
				v.setVisibility(View.VISIBLE);

				ScaleAnimation scale = new ScaleAnimation(0, 1f, 0, 1f, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(200);
				scale.setInterpolator(decelerateInterpolator);
				animation = scale;

			} 

			if (oldRightMargin != newRightMargin) {
				lp.rightMargin = newRightMargin;
				v.requestLayout();

				if (wasVisible) {
					// Starts offset by the margin difference so the view seems to leave its old
					// place, e.g. a right margin going from 16 to 64 pixels starts 48 pixels to
					// the right.
					TranslateAnimation translate = new TranslateAnimation(newRightMargin - oldRightMargin, 0, 0, 0);
					translate.setDuration(200);
					translate.setInterpolator(slideInterpolator);
					animation = translate;
				} 
			}

			if (animation != null) {
				v.clearAnimation();
				v.startAnimation(animation);
			}

		} else {
			if (wasVisible) {
				ScaleAnimation scale = new ScaleAnimation(1f, 0, 1f, 0, 
						Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
				scale.setDuration(150);
				scale.setInterpolator(accelerateInterpolator);
				v.clearAnimation();
				v.startAnimation(scale);
				// The parent still draws a view while its animation runs, so the scale-out plays
				// even though the view is already invisible.
				v.setVisibility(View.INVISIBLE);
			}
		}
		
	}
	
	/**
	 * Seeds only an empty stack, so later calls add nothing; if the image state cannot be created,
	 * nothing is pushed.
	 */
	public void addInitialState(Bitmap bitmap, String frameId) {
		if (undoStackHolder.getStack().isEmpty()) {
		    ImageState state = createImageState(bitmap, frameId);
		    if (state != null) {
		        pushState(state);
		    }
		}
	}
	
	/**
	 * Must run outside plugin mode, which AppLog.check asserts, then refreshes the buttons for the
	 * new stack.
	 */
	public void pushState(UndoState state) {
        AppLog.d("IsInPlugin? " + isInPlugin);
        AppLog.check(!isInPlugin);
        undoStackHolder.push(state);
		updateButtons();
	}

	/**
	 * Outside a plugin, steps back until it reaches a state it can show: a non-image state stops
	 * at once, while an image state needs an earlier image state whose bitmap is on disk, and
	 * otherwise the loop takes another step. Inside a plugin, a single step on the plugin's stack
	 * is applied by the plugin.
	 */
	private void undo() {
		AppPreferences prefs = AppPreferences.getInstance(context);
        // Adds 'u' to the stored characters and saves only the first time; later undos skip the
        // write.
        if (!prefs.hasCharacter('u')) {
            prefs.addCharacter('u');
            prefs.saveAsync(context);
        }
		if (!isInPlugin) {
            UndoStack undoStack = undoStackHolder.getStack();
		    while (undoStack.hasUndo()) {
                UndoState oldState = undoStack.getState(undoStack.getVisibleState());
		        UndoState newState = undoStack.undo();
                if (newState != null && ImageState.class.isInstance(newState)) {
                    // The bitmap comes from getPreviousStateOfType, not from newState; if that
                    // lookup gives null, nothing is shown or broadcast and the loop undoes another
                    // step.
                    ImageState prevImageState = (ImageState) undoStack.getPreviousStateOfType(ImageState.class);
                    if (prevImageState != null) {
                        String bitmapId = prevImageState.getBitmapId();
                        if (bitmapStore.existsOnDisk(bitmapId)) {
                            loadBitmap(bitmapId);
                            editorView.setFrameId(prevImageState.getFrameId());
                            broadcastStateChange(oldState, newState);
                            break;
                        } else {
                            // No break, so the loop undoes one more step and tries again; if the
                            // stack runs out, no broadcast is sent.
                            AppLog.d(TAG, "could not find bitmap " + bitmapId + " for undo, skipping.");

                        }
                    }
                } else {
                    // Non-image states are broadcast without loading any bitmap.
                    broadcastStateChange(oldState, newState);
                    break;
                }
		    }
		} else {
			UndoState state = editorView.getActivePlugin().getUndoStack().undo();
			if (state != null) {
				editorView.getActivePlugin().onApplyUndoState(state);
			}
		}
		updateButtons();		
	}

	/**
	 * Mirrors undo, except that an image state shows its own bitmap. Image states whose bitmap is
	 * missing are passed over.
	 */
	private void redo() {
		if (!isInPlugin) {
            UndoStack undoStack = undoStackHolder.getStack();
			while (undoStack.hasRedo()) {
                UndoState oldState = undoStack.getState(undoStack.getVisibleState());
		        UndoState newState = undoStack.redo();
                if (newState != null && ImageState.class.isInstance(newState)) {
                    String bitmapId = ((ImageState) newState).getBitmapId();
                    // Each missing file costs one more redo step; if redo runs out, the stack
                    // stays at the last step taken with no broadcast.
                    if(bitmapStore.existsOnDisk(bitmapId)) {
                        loadBitmap(bitmapId);
                        editorView.setFrameId(((ImageState) newState).getFrameId());
                        broadcastStateChange(oldState, newState);
                        break;
                    } else {
                        AppLog.d(TAG, "could not find bitmap " + bitmapId + " for redo, skipping.");
                    }
                } else {
                    broadcastStateChange(oldState, newState);
                    break;
                }
			}
		} else {
			UndoState state = editorView.getActivePlugin().getUndoStack().redo();
			if (state != null) {
				editorView.getActivePlugin().onApplyUndoState(state);
			}
		}
		updateButtons();		
	}

	/**
	 * Receivers get only the class names of the states before and after the step.
	 */
	private void broadcastStateChange(UndoState oldState, UndoState newState) {
		Intent intent = new Intent(OPERATION_ACTION);
		intent.putExtra("OLD_STATE_TYPE", oldState.getClass().getName());
		intent.putExtra("NEW_STATE_TYPE", newState.getClass().getName());
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	public List<UndoState> getMixImageStates() {
		return undoStackHolder.getStack().getPreviousStatesOfType(MixImageState.class);
	}

    public List<UndoState> getSizeChangeStates() {
        return undoStackHolder.getStack().getPreviousStatesOfType(SizeChangeImageState.class);
    }

	/**
	 * True only when nothing is left to redo and the visible state is a MixImageState.
	 */
	public boolean isShowingMixState() {
        UndoStack undoStack = undoStackHolder.getStack();
		return !undoStack.hasRedo() && MixImageState.class.isInstance(undoStack.getState(undoStack.getVisibleState()));
	}
	
	/**
	 * Moves the stack back one step without loading a bitmap, broadcasting or refreshing the
	 * buttons.
	 */
	public void undoLast() {
		undoStackHolder.getStack().undo();
	}

	/**
	 * Puts the editor in its loading state, then loads the bitmap through the executor with a
	 * sample size from BitmapLoader. The result is applied only while the editor view is shown, so
	 * a hidden view never gets finishLoading here.
	 */
	private void loadBitmap(String bitmapId) {
		editorView.startLoading();
		
		BitmapCache.SizeProvider sizeProvider = new BitmapCache.SizeProvider() {
			@Override
			public int sizeOf(String key) {
		        return BitmapLoader.calculateSampleSize(context, key);
			}
		};
		bitmapStore.load(bitmapId, executor, sizeProvider, new ResultCallback<Bitmap>() {
			@Override
			public void onResult(Bitmap result) {
				if (editorView.isShown()) {
					editorView.finishLoading();
					
					if (result != null) {
						// Compared before setImageBitmap, while the old image's dimensions are
						// still readable.
						boolean changedSize = editorView.getImageBitmapWidth() != result.getWidth() || editorView.getImageBitmapHeight() != result.getHeight();
						
						// A copy: tools draw into the shown image, and the cached bitmap is the undo state.
						editorView.setImageBitmap(result.copy(result.getConfig(), true));
						if (changedSize) {
							// refit the viewport to the new image size
							editorView.updateViewport(12);
						}
					}
				}			
			}
		});
	}
	
	/**
	 * Makes a bitmap from b with Bitmap.createBitmap, stores it in the cache and pairs the
	 * returned id with frameId. Returns null on a null bitmap, an OutOfMemoryError or any other
	 * exception, and only the last is also reported.
	 */
	public ImageState createImageState(Bitmap b, String frameId) {
	    try {
	        Bitmap image = Bitmap.createBitmap(b);
            if (image != null) {
                String id = bitmapStore.store(image, executor);
                return new ImageState(id, frameId);
            } else {
                AppLog.warn(TAG, "Null from copy bitmap, probably OOM");
            }
	    } catch (OutOfMemoryError e) {
	        AppLog.d(TAG, "OOM: ", e);
	    } catch (Exception e) {
	        AppLog.d(TAG, "Exception: ", e);
	        ErrorReporter.getInstance().report(e);
	    }

	    return null;
	}

	/**
	 * Sets the stack flag that isModified reads back.
	 */
	public void setWasModified(boolean wasModified) {
		undoStackHolder.getStack().setWasModified(wasModified);
	}

	/**
	 * Empty marker type that can be pushed as an UndoState.
	 */
	public static class InitialPluginState implements Proguard.Keep, UndoState {}
}
