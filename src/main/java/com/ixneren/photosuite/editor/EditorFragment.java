/*
 * Runs the photo editor screen: it loads a stored document and its image into an EditorView,
 * builds the main toolbar from static editor configuration, and opens one plugin at a time into
 * the plugin toolbar when a button is tapped. On back, an active plugin either hands its undo
 * state to the UndoManager and marks the document modified, or exits without a new state; then the
 * main toolbar, floating button and saved image position come back. Plugins reach popup menus,
 * compare mode and bottom insets through the EditorCallbacks methods here. saveDocument writes
 * only after a change, and releaseViews drops view references when the view is destroyed.
 */
package com.ixneren.photosuite.editor;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixneren.common.android.AnalyticsProvider;
import com.ixneren.common.android.AppEnvironment;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.ColorUtils;
import com.ixneren.common.android.FabController;
import com.ixneren.common.android.sound.SoundEffectPlayer;
import com.ixneren.common.android.undo.UndoState;
import com.ixneren.common.math.MathUtils;
import com.ixneren.photosuite.AppPreferences;
import com.ixneren.photosuite.resources.R;
import com.ixneren.photosuite.editor.gallery.EditorCallback;
import com.ixneren.photosuite.editor.gallery.SessionHolder;
import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;
import com.ixneren.photosuite.editor.gallery.PromoController;
import com.ixneren.photosuite.editor.gallery.PromoControllerHolder;
import com.ixneren.photosuite.editor.model.Document;
import com.ixneren.photosuite.editor.model.DocumentSerializer;
import com.ixneren.photosuite.editor.plugins.EditorPlugin;
import com.ixneren.photosuite.editor.plugins.PluginManager;

public class EditorFragment extends Fragment implements EditorCallbacks {

  private final static String TAG = EditorFragment.class.getSimpleName();
  /**
   * Read once when the class loads and applied as an SRC_ATOP color filter to every main toolbar
   * icon.
   */
  private static final int toolbarIconColor = EditorConfigHolder.getConfig().getMaxItems();
  /**
   * Button background colors, picked by button index modulo length, so the array must not be
   * empty; openPlugin treats a 0 entry as using the default secondary toolbar color.
   */
  private static final int[] toolbarColors = EditorConfigHolder.getConfig().getDemoPhotoIds();
  /**
   * One entry per main toolbar button, giving icon, title, plugin name and tip; its length also
   * sizes mainToolbarIcons.
   */
  private static final TimedLayer[] mainButtons = EditorConfigHolder.getConfig().getItems();
  /**
   * Passed to SoundEffectPlayer as the sound to play on a button tap; when nonzero, each icon's
   * platform click sound is turned off so only this effect plays.
   */
  private static final int touchFeedbackStyle = EditorConfigHolder.getConfig().getColumns();
  
  private View rootView;
  private ViewGroup pluginToolbarContainer;
  private ViewGroup secondaryToolbarContainer;
  private ViewGroup mainToolbar;
  private View popupOverlay;
  private EditorView editorView;
  
  private RelativeLayout popupContainer;
  /**
   * Kept so releaseViews can clear the click listeners that capture this fragment.
   */
  private ImageView[] mainToolbarIcons = new ImageView[mainButtons.length];
  
  private PluginManager pluginManager;
  private UndoManager undoManager;
  
  private BitmapLoader imageManager;
  private SoundEffectPlayer tipManager;
  private FabController actionBarHelper;
  
  private int fabMargin;
  /**
   * Image position saved before a plugin opens and restored by restoreMainToolbar when that plugin
   * had an undo state.
   */
  private ImageCenter imageCenter = new ImageCenter();
  private Document document;
  private String documentId;
  /**
   * Set by commitPlugin and cleared by saveDocument; together with the UndoManager's own flag it
   * decides whether saveDocument writes anything.
   */
  private boolean documentModified = false;
  /**
   * Remembered so a hide requested before the view exists is applied in onCreateView.
   */
  private boolean editorVisible = true;
  
  private EditorCallback sessionController;
  
  private PromoController extensionHost = PromoControllerHolder.getController();
  /**
   * Fixed when the fragment is constructed; every use of extensionHost is guarded by this flag.
   */
  private final boolean hasExtension= extensionHost!=null;
  
  /**
   * When true, the activity toolbar's background color is never changed.
   */
  private boolean fullScreen = false;

  /**
   * The plugin manager and bitmap loader are created before the document is loaded, so they exist
   * even when loading fails and null is returned without a view.
   */
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(R.layout.photosuite_editor_fragment_editor, container, false);
    
    Bundle args = getArguments();
    fullScreen = args.getBoolean("fsa");
    editorView = (EditorView) rootView.findViewById(R.id.editor_view);
    pluginToolbarContainer = (ViewGroup) rootView.findViewById(R.id.plugin_toolbar_container);
    secondaryToolbarContainer = (ViewGroup) rootView.findViewById(R.id.plugin_secondary_toolbar_container);
      
    pluginManager = new PluginManager(getActivity(), editorView);
    
    editorView.setPluginManager(pluginManager);
    editorView.setController(this);
    
    imageManager = new BitmapLoader(getActivity());
    
    editorView.setImageManager(imageManager);
    
    documentId = args.getString("did");
    document = DocumentStorage.loadDocument(getActivity(), documentId);
    // On a failed load the home control is shown after a 50 ms post, an error message appears, and
    // null is returned; undoManager and the toolbar stay unset.
    if (document == null) {
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          getEditorActivity().setHomeVisible(true, 0, false);
        }
      }, 50);
      AppEnvironment.showMessage(getContext(), R.string.editor_error_opening_document);
      return null;
    }
    editorView.setFrameId(document.getFrameId());
    
    // Restores undo history from the stack stored with the document.
    undoManager = new UndoManager(getActivity(), rootView, editorView, documentId, document.getUndoStack());
    
    if (!editorVisible) {
      editorView.setVisibility(View.INVISIBLE);
    }
    
    Bitmap bitmap = DocumentStorage.getCachedBitmap(documentId);
    
    // A cached bitmap is shown right away; otherwise the edited and original images are loaded
    // from their stored paths.
    if (bitmap!=null) {
      editorView.setImageBitmap(bitmap);
      editorView.setOriginalImagePath(document.getOriginalImagePath());
    } else {
      editorView.loadImages(document.getEditedImagePath(), document.getOriginalImagePath());
    }
    
    mainToolbar = (ViewGroup) rootView.findViewById(R.id.main_toolbar);
    
    // Example: with 5 buttons and 3 colors, buttons 3 and 4 reuse colors 0 and 1. mutate() keeps
    // the color filter from changing the shared drawable used elsewhere.
    for(int i=0; i<mainButtons.length; i++) {
      TimedLayer mainButton = mainButtons[i];
      View button = inflater.inflate(R.layout.photosuite_editor_main_toolbar_button, mainToolbar, false);
      
      button.setBackgroundColor(toolbarColors[i%(toolbarColors.length)]);
      ImageView icon = (ImageView) button.findViewById(R.id.icon);
      mainToolbarIcons[i] = icon;
      Drawable drawable = getResources().getDrawable(mainButton.getIconResId()).mutate();
      drawable.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_ATOP);
      icon.setImageDrawable(drawable);
      
      TextView textView = (TextView)button.findViewById(R.id.text);
      textView.setText(mainButton.getTitleResId());
      mainToolbar.addView(button);

      // Copied into a final local so each listener opens its own button's plugin.
      final int pluginIndex = i;
      icon.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          openPlugin(pluginIndex);
        }
      });
      if (touchFeedbackStyle!=0) {
        icon.setSoundEffectsEnabled(false);
      }
      
    }
    // Runs once, after the first layout gives the buttons real widths, then unregisters itself.
    mainToolbar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
        mainToolbar.getViewTreeObserver().removeGlobalOnLayoutListener(this);
        spreadToolbarPadding();
      }
    });
    
    popupOverlay = rootView.findViewById(R.id.popup_menu_screen_overlay);
    popupOverlay.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        hidePopupMenu();
      }
    });
    popupContainer = (RelativeLayout)rootView.findViewById(R.id.popup_menu_container);
    
    // The current session controller is pointed at this fragment and refreshed after the views are
    // ready.
    sessionController = SessionHolder.getCurrent();
    sessionController.setPanel(this);
    sessionController.refresh();
    
    rootView.setVisibility(View.VISIBLE);
    return rootView;
  }
  
  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    
    // The floating button is first anchored above the toolbar height plus margin;
    // onBottomInsetChanged later anchors it to the editor view instead.
    fabMargin = (int) getResources().getDimension(R.dimen.photosuite_editor_fab_margin);
    
    actionBarHelper = getEditorActivity().getActionBarHelper();
    actionBarHelper.setIcon(R.drawable.ic_done);
    actionBarHelper.setAnchor(null, FabController.HorizontalAnchor.INNER_LEFT, fabMargin, FabController.VerticalAnchor.INNER_BOTTOM, 
        fabMargin + (int) getResources().getDimension(R.dimen.photosuite_editor_toolbar_height));

    
    getEditorActivity().showTipWithCount('h', R.string.help, R.string.tip_actionbar_help);
    
    // Loads only the single feedback sound that openPlugin plays.
    tipManager = new SoundEffectPlayer(getContext(), new int[]{touchFeedbackStyle}, 1);
  }
  
  @Override
  public void onStart() {
    AppLog.trace();
    super.onStart();
    if (hasExtension) {
      extensionHost.showEditorPromo(getContext(), getEditorActivity(), this, documentId);
    }
  }
  
  @Override
  public void onStop() {
    super.onStop();
    AppLog.trace();
    if (hasExtension) {
      extensionHost.dismiss();
    }
  }
  
  
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // Null when onCreateView returned early, before the session controller was assigned.
    if (sessionController!=null) {
      sessionController.dismiss();
    }
    releaseViews();
  }
  
  @Override
  public void onPause() {
    AppLog.trace();
    // The active plugin applies its current work before the fragment pauses.
    if (pluginManager!=null && pluginManager.hasActivePlugin()) {
      pluginManager.getActivePlugin().onApply();
    }
    if (hasExtension) {
      extensionHost.pause();
    }

    super.onPause();
  }

  private EditorActivity getEditorActivity() {
    return (EditorActivity)getActivity();
  }
  
  /**
   * Strips the button paddings and spreads the spare editor width evenly as side padding.
   */
  private void spreadToolbarPadding() {
    // Example: editor width 1080 and four buttons whose content is 200 wide each give 280 spare
    // pixels, 35 per side, so each button gets padding 35 and 35. Left stays zero padding when the
    // buttons don't fit.
    if (editorView==null) {
      return;
    }
    int editorWidth = editorView.getWidth();
    // A width of 0 means the editor isn't laid out yet, so nothing is changed.
    if (editorWidth==0) {
      return;
    }
    int toolbarButtons = mainToolbar.getChildCount();
    int toolbarWidth = 0;
    for(int i=0; i<toolbarButtons; i++) {
      View child = mainToolbar.getChildAt(i);
      // Measures content without padding, so a later call from refreshLayout gets the same total
      // after padding was already added.
      toolbarWidth += child.getWidth() - child.getPaddingLeft() - child.getPaddingRight();
      child.setPadding(0, 0, 0, 0);
    }
    
    if (editorWidth>toolbarWidth) {
      int extraSpace = editorWidth-toolbarWidth;
      int spaceForEach = MathUtils.toInt(((float)extraSpace)/toolbarButtons/2f);
      // Tracks spare pixels still unassigned, so the padding given out never goes past extraSpace
      // even if the per-side share rounds up.
      int left = extraSpace;
      for(int i=0; i<toolbarButtons; i++) {
        if (left<=0) {
          return;
        }
        int toLeft = Math.min(spaceForEach, left);
        left -= toLeft;
        int toRight = Math.min(spaceForEach, left);
        left -= toRight;
        View child = mainToolbar.getChildAt(i);
        child.setPadding(toLeft, 0, toRight, 0);
      }
    }
  }
  
  private void openPlugin(int buttonIndex) {
    // Taps are ignored while another plugin is open or after the views are released.
    if (pluginManager==null || pluginManager.hasActivePlugin()) {
      return;
    }
   
    tipManager.playSound(touchFeedbackStyle);
    
    TimedLayer mainButton = mainButtons[buttonIndex];
    String pluginName = mainButton.getPluginName();
    
    // A configured plugin name the manager doesn't know is treated as a setup error and throws.
    if (pluginManager.checkPlugin(pluginName)==PluginManager.PluginStatus.NO_SUCH_PLUGIN) {
      throw new IllegalStateException("No such plugin ["+pluginName+"]");
    }
    
    // Saved before activation so restoreMainToolbar can put the image back where it was.
    saveImageCenter();
    getEditorActivity().setToolbarTitle(getResources().getString(mainButton.getTitleResId()), false);
    actionBarHelper.setColor(0xfff0f0f0);
    actionBarHelper.setIcon(R.drawable.ic_done_accent);
    actionBarHelper.setHighlighted(true);
    // Re-anchors the floating button to the editor view's bottom with no extra inset.
    onBottomInsetChanged(0);
    
    AnalyticsProvider.getAnalytics().logEvent("openPlugin", new String[]{pluginName});
    
    int toolbarColor = toolbarColors[buttonIndex%(toolbarColors.length)];
    
    int color;
    // A 0 color keeps the default secondary toolbar color; otherwise the plugin toolbar takes the
    // button color and the secondary toolbar a blend with the selected-toolbar color.
    if (toolbarColor==0) {
      color = getContext().getResources().getColor(R.color.photosuite_editor_background_secondary_toolbar);
    } else {
      pluginToolbarContainer.setBackgroundColor(toolbarColor);
      color = ColorUtils.blend(toolbarColor, getContext().getResources().getColor(R.color.photosuite_editor_background_toolbar_selected));
      if (!fullScreen) {
        getEditorActivity().getToolbar().setBackgroundColor(toolbarColor);
      }
    }
    secondaryToolbarContainer.setBackgroundColor(color);
    // The plugin is activated into its toolbar before the undo manager is told a plugin is open.
    pluginManager.activatePlugin(pluginName, pluginToolbarContainer);
    undoManager.enterPlugin();
    
    // A tip resource id is preferred; literal tip text is used only when the id is 0.
    if (mainButton.getTipTextResId()!=0) {
      getEditorActivity().showTip(mainButton.getTipId(), mainButton.getTipTextResId());
    } else if (mainButton.getTipText()!=null) {
      getEditorActivity().showTipText(mainButton.getTipId(), mainButton.getTipText());
    }
  }
  
  @Override
  public boolean handleBack(boolean commit) {
    if (pluginManager==null) {
      return false;
    }
    EditorPlugin plugin = pluginManager.getActivePlugin();
    if (plugin!=null) {
      if (commit && plugin.hasChanges()) {
        commitPlugin(plugin); 
      } else {
        undoManager.exitPlugin();
      }
      restoreMainToolbar();
      return true;
    }
    return false;
  }
  
  private void restoreMainToolbar() {
    // Read before deactivateCurrent, after which there is no active plugin to ask.
    boolean hasUndo = pluginManager.hasActivePlugin() && pluginManager.getActivePlugin().hasUndoState();
    pluginManager.deactivateCurrent(pluginToolbarContainer);
    if (hasUndo) {
      editorView.restoreImagePosition(imageCenter.centerX, imageCenter.centerY, imageCenter.scale);
    }
    actionBarHelper.setColor(ColorUtils.getAccentColor(getActivity()));
    actionBarHelper.setIcon(R.drawable.ic_done);
    actionBarHelper.setHighlighted(false);
    actionBarHelper.show();
    onBottomInsetChanged(0);
    
    EditorActivity activity = getEditorActivity();
    activity.setToolbarTitle(null, false);
    activity.resetActionBar();
    if (!fullScreen) {
      activity.getToolbar().setBackgroundColor(ContextCompat.getColor(getContext(), R.color.primary));
    }
    
    // At most one tip is shown: compare, then undo (both only when the show-all-changes button is
    // visible), else share, each only if its char is still in the preferences.
    boolean undoVisible = undoManager.getShowAllChangesButton().getVisibility()==View.VISIBLE;
    boolean tipDisplayed = false;
    if (undoVisible) {
      if (AppPreferences.getInstance(getActivity()).hasCharacter('c')) {
        getEditorActivity().showTipForView('c', undoManager.getShowAllChangesButton(), R.string.tip_compare_before_after);
        tipDisplayed = true;
      } else if (AppPreferences.getInstance(getActivity()).hasCharacter('u')) {
        getEditorActivity().showTipForView('u', undoManager.getUndoButton(), R.string.tip_undo);
        tipDisplayed = true;
      }
    }
    if (!tipDisplayed && AppPreferences.getInstance(getActivity()).hasCharacter('s')) {
        getEditorActivity().showTipWithCount('s', R.string.action_share, R.string.tip_actionbar_share);
    }
    
  }
  
  @Override
  public ViewGroup getToolbarContainer() {
    return secondaryToolbarContainer;
  }
  
  @Override
  public View getParentView() {
    // Assumes the secondary toolbar's parent is a View.
    return (View)secondaryToolbarContainer.getParent();
  }
  
  /**
   * Returns true when the back press is consumed: by a ready extension, by a plugin closing its
   * own overlay, or by closing the plugin, committing only if it has changes.
   */
  public boolean closeActivePluginIfAny() {
    if (hasExtension && extensionHost.isReady()) {
      return true;
    }
    if (pluginManager==null || !pluginManager.hasActivePlugin()) {
      return false;
    }
    EditorPlugin plugin = pluginManager.getActivePlugin();
    if (plugin.dismissOverlay()) {
      return true;
    }
    handleBack(plugin.hasChanges());
    return true;
  }
  
  @Override
  public void onEditingStarted() {
    EditorActivity activity = getEditorActivity();
    // The activity is null when the fragment is detached, so the call is skipped.
    if (activity!=null) {
      activity.showUndoControls();
    }
  }
  
  @Override
  public void onEditingEnded() {
    EditorActivity activity = getEditorActivity();
    if (activity!=null) {
      activity.hideUndoControls();
    }
  }
  
  @Override
  public void showDialog(DialogFragment dialogFragment) {
    // The dialog's class simple name is used as its fragment tag.
    dialogFragment.show(getFragmentManager(), dialogFragment.getClass().getSimpleName());
  }

  /**
   * Example: overlay 1000x1600, item at left 700, top 1300, size 100x80; left is past half, so the
   * popup aligns right with right margin 200, and 1380 is not below 1200, so it aligns bottom with
   * bottom margin 300 and opens above the item.
   */
  @Override
  public void showPopupMenu(View view, View itemView) {
    popupContainer.removeAllViews();
    popupContainer.addView(view);
    
    int[] itemLocation = new int[]{0, 0};
    itemView.getLocationInWindow(itemLocation);
    int[] overlayLocation = new int[]{0, 0};
    popupOverlay.getLocationInWindow(overlayLocation);
    
    int left = itemLocation[0] - overlayLocation[0];
    int top = itemLocation[1] - overlayLocation[1];

    int w = popupOverlay.getWidth();
    int h = popupOverlay.getHeight();
    
    int iw = itemView.getWidth();
    int ih = itemView.getHeight();

    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)popupContainer.getLayoutParams();
    
    // The layout params are reused between calls, so each opposite rule is cleared with 0 before
    // the new one is set.
    if (left<w/2) {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
      layoutParams.leftMargin = left;
      layoutParams.rightMargin = 0;
    } else {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
      layoutParams.leftMargin = 0;
      layoutParams.rightMargin = w - (left + iw);
    }
    
    if (top + ih < h*0.75f) {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
      layoutParams.topMargin = top + ih;
      layoutParams.bottomMargin = 0;
    } else {
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
      layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
      layoutParams.topMargin = 0;
      layoutParams.bottomMargin = h - top;
    }
    
    popupOverlay.setVisibility(View.VISIBLE);
    
    AlphaAnimation alphaAnimation = new AlphaAnimation(0, 1);
    alphaAnimation.setDuration(200);
    popupOverlay.startAnimation(alphaAnimation);
    
    ScaleAnimation scaleAnimation = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
    scaleAnimation.setDuration(200);
    popupContainer.startAnimation(scaleAnimation);
    
    // The floating button stays hidden while the popup is open; hidePopupMenu shows it again.
    actionBarHelper.hide();
  }
  
  @Override
  public void hidePopupMenu() {
    // Animations and the editor callback run only if the popup is showing, but the floating button
    // is shown in every case.
    if (popupOverlay.getVisibility()==View.VISIBLE) {
      AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
      alphaAnimation.setDuration(150);
      popupOverlay.startAnimation(alphaAnimation);
      
      ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
      scaleAnimation.setDuration(150);
      popupContainer.startAnimation(scaleAnimation);
      
      // Set right away; the started animations still play on the now-invisible views.
      popupOverlay.setVisibility(View.INVISIBLE);
      
      editorView.onPopupMenuHidden();
    }
    actionBarHelper.show();
  }
  
  @Override
  public void onCompareStart() {
    actionBarHelper.hide();
    // Undo is disabled during compare and enabled again in onCompareEnd.
    undoManager.disable();
  }

  @Override
  public void onCompareEnd() {
    actionBarHelper.show();
    undoManager.enable();
  }
  
  @Override
  public void onBottomInsetChanged(int insetDelta) {
    actionBarHelper.setAnchor(editorView, FabController.HorizontalAnchor.INNER_LEFT, fabMargin, FabController.VerticalAnchor.INNER_BOTTOM, 
        fabMargin + insetDelta);
    undoManager.setBottomInset(insetDelta);
  }
  
  @Override
  public String getDocumentId() {
    return documentId;
  }
  
  @Override
  public Document getDocument() {
    return document;
  }
  
  public void saveDocument() {
    // Skips when neither this fragment nor the undo manager saw a change; a null undo manager
    // counts as unchanged.
    if (!documentModified && (undoManager==null || !undoManager.isModified())) {
      AppLog.debug(TAG, "Document not modified, not saving.");
      return;
    }
    
    // Null after releaseViews, when there is no bitmap left to save.
    if (imageManager==null) {
      return;
    }

    Bitmap bitmap = imageManager.getBitmap();

    AppLog.debug(TAG, "Saving.");
    Context context= getActivity().getApplicationContext();
    // The current frame id is copied into the document before it is serialized.
    document.setFrameId(editorView.getFrameId());
    
    DocumentStorage.writeDocumentData(context, documentId, DocumentSerializer.serialize(document));
    DocumentStorage.saveImageAsync(context, documentId, bitmap, null);
    DocumentStorage.writeThumbnail(context, documentId, bitmap);
    // After the new data and image are written, any stored export for this document is deleted.
    ImageExporter.deleteExport(context, documentId);
    if (hasExtension) {
      extensionHost.release();
    }
    // Both modified flags are cleared, so the next save is skipped until another change.
    documentModified = false;
    undoManager.setWasModified(false);
  }
  
  public boolean isDocumentModified() {
    return documentModified;
  }
  
  /**
   * Closes an open plugin, committing only if it has changes; with none open it shows the home
   * control instead.
   */
  public void dismissPlugin() {
    if (pluginManager!=null && pluginManager.hasActivePlugin()) {
      handleBack(pluginManager.getActivePlugin().hasChanges());
    } else {
      getEditorActivity().setHomeVisible(true, -1, true);
    }
  }

  /**
   * Expects pluginManager to be set, which holds between onCreateView and releaseViews.
   */
  public boolean handlePluginAction(int itemId) {
    if (!pluginManager.hasActivePlugin()) {
      return false;
    }
    return pluginManager.getActivePlugin().onMenuItem(itemId);
  }
  
  private void commitPlugin(EditorPlugin plugin) {
    // The plugin is told the image changed before its undo state is captured and handed to the
    // undo manager on exit, and the session controller gets the plugin.
    plugin.onImageChanged();
    UndoState state = plugin.captureUndoState();
    undoManager.exitPluginWithState(state);
    documentModified = true;
    sessionController.setPlugin(plugin);
  }
  
  public void onPluginResult(int requestCode, Intent extras) {
    EditorPlugin plugin = pluginManager.getActivePlugin();
    if (plugin!=null) {
      plugin.onActivityResult(requestCode, extras);
    }
  }
  
  public void handlePluginStatus(ImageExporter.ExportTarget pluginStatus) {
    AppPreferences prefs = AppPreferences.getInstance(getActivity());
    // Passing the share tip char to addCharacter and saving is done only when the preferences
    // already hold that char.
    if (prefs.hasCharacter('s')) {
      prefs.addCharacter('s').saveAsync(getContext());
    }
    if (!ShareUtils.hasEnoughStorage()) {
      ShareUtils.showNoStorageError(getActivity());
    } else {
      handleBack(true);
      saveDocument();
      getEditorActivity().openPluginWithExport(getDocumentId(), pluginStatus);
    }
  }
  
  private void saveImageCenter() {
    if (editorView==null) {
      return;
    }
    // Records the image's screen center and scale from the editor view; restoreMainToolbar passes
    // them back.
    imageCenter.centerX = editorView.getImageScreenCenterX();
    imageCenter.centerY = editorView.getImageScreenCenterY();
    imageCenter.scale = editorView.getImageScale();
  }
  
  public void hideEditorView() {
    // Remembered even without a view, so onCreateView applies it later.
    editorVisible = false;
    if (editorView!=null) {
      editorView.setVisibility(View.INVISIBLE);
    }
  }
  
  public void showEditorView() {
    editorVisible = true;
    if (editorView!=null) {
      editorView.setVisibility(View.VISIBLE);
      // Shows the editor view and fades its background from the gallery color to the editor color
      // over 200 ms.
      int bgGallery=getResources().getColor(R.color.photosuite_editor_background_gallery);
      int bgEditor=getResources().getColor(R.color.photosuite_editor_background_editview);
      ObjectAnimator background = ObjectAnimator.ofObject(editorView, "backgroundColor", new ArgbEvaluator(), bgGallery, bgEditor);
      background.setDuration(200);
      background.start();
    }
  }
  
  public static Rect createRect(int left, int top, int right, int bottom) {
    return EditorView.createRect(left, top, right, bottom);
  }

  public void hideRoot() {
    if (rootView!=null) {
      rootView.setVisibility(View.INVISIBLE);
    }
  }

  public void refreshLayout() {
    saveImageCenter();
    spreadToolbarPadding();
  }
  
  public void releaseViews() {
    // Releases the plugin manager, editor view and undo manager and drops view references; later
    // calls check these fields for null.
    pluginToolbarContainer = null;
    if (pluginManager!=null) {
      pluginManager.release();
      pluginManager = null;
    }
    if (editorView!=null) {
      editorView.release();
      editorView = null;
    }
    imageManager = null;
    if (undoManager!=null) {
      undoManager.release();
      undoManager = null;
    }
    popupOverlay = null;
    popupContainer = null;
    secondaryToolbarContainer = null;
    // Clears icon click listeners so the views no longer hold references to this fragment.
    for (int i=0; i<mainToolbarIcons.length; i++) {
      ImageView icon = mainToolbarIcons[i];
      if (icon!=null) {
        icon.setOnClickListener(null);
      }
    }
    if (popupOverlay!=null) {
      popupOverlay.setOnClickListener(null);
    }
  }

  public boolean isExtensionAvailable() {
    return hasExtension;
  }

  public PromoController getExtension() {
    return extensionHost;
  }

  /**
   * Mutable holder for the image center and scale saved by saveImageCenter.
   */
  private static class ImageCenter {
    float centerX;
    float centerY;
    float scale;
  }
}
