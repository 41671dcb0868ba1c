/*
 * Describes the face editor's tool set through EditorConfig. TOOLS is an ordered array of
 * seventeen entries, each with an icon, a title and a key string. setOnItemSelected registers a
 * plugin class on a PluginManager for each of those same seventeen keys, once each. Adding a tool
 * therefore means adding an entry here and registering its key below with the identical string.
 */
package com.ixneren.faceeditor.tools;

import com.ixneren.photosuite.editor.TimedLayer;
import com.ixneren.photosuite.editor.gallery.EditorConfig;
import com.ixneren.photosuite.editor.plugins.BrightnessPlugin;
import com.ixneren.photosuite.editor.plugins.CloneTool;
import com.ixneren.photosuite.editor.plugins.CropPlugin;
import com.ixneren.photosuite.editor.plugins.DietPlugin;
import com.ixneren.photosuite.editor.plugins.DrawPlugin;
import com.ixneren.photosuite.editor.plugins.FilterTool;
import com.ixneren.photosuite.editor.plugins.FocusTool;
import com.ixneren.photosuite.editor.plugins.FramePlugin;
import com.ixneren.photosuite.editor.plugins.MakeupPlugin;
import com.ixneren.photosuite.editor.plugins.MixPlugin;
import com.ixneren.photosuite.editor.plugins.PluginManager;
import com.ixneren.photosuite.editor.plugins.RedEyePlugin;
import com.ixneren.photosuite.editor.plugins.ReshapePlugin;
import com.ixneren.photosuite.editor.plugins.RotatePlugin;
import com.ixneren.photosuite.editor.plugins.SmoothPlugin;
import com.ixneren.photosuite.editor.plugins.StickerPlugin;
import com.ixneren.photosuite.editor.plugins.TextPlugin;
import com.ixneren.photosuite.editor.plugins.WhitenPlugin;
import com.temo.R;

public class ToolRegistry implements EditorConfig {

  /**
   * The editor receives the entries in this order. Some entries take an extra char together with
   * either a help-video name or an onboarding layout id.
   */
  private static final TimedLayer[] TOOLS = new TimedLayer[]{
          new TimedLayer(R.drawable.ic_diet, R.string.diet, "diet"),
          new TimedLayer(R.drawable.ic_lighting, R.string.lighting, "brightness"),
          new TimedLayer(R.drawable.ic_filter, R.string.filter, "filter"),
          new TimedLayer(R.drawable.ic_reshape, R.string.reshape, "reshape", 'r', "help_video_reshape"),
          new TimedLayer(R.drawable.ic_focus, R.string.focus, "focus"),
          new TimedLayer(R.drawable.ic_clone, R.string.clone, "clone", 'n', "help_video_clone"),
          new TimedLayer(R.drawable.ic_makeup, R.string.makeup, "makeup", 'm', "help_video_lipstick"),
          new TimedLayer(R.drawable.ic_smooth, R.string.smooth, "smooth", 'o', "help_video_smooth"),
          new TimedLayer(R.drawable.ic_sticker, R.string.sticker, "sticker"),
          new TimedLayer(R.drawable.ic_text, R.string.text, "text"),
          new TimedLayer(R.drawable.ic_mix, R.string.fuse, "mix"),
          new TimedLayer(R.drawable.ic_whiten, R.string.whiten, "whiten", 'w', "help_video_whiten"),
          new TimedLayer(R.drawable.ic_draw, R.string.draw, "draw", 'd', R.layout.onboard_draw),
          new TimedLayer(R.drawable.ic_frame, R.string.frame, "frame"),
          new TimedLayer(R.drawable.ic_rotate, R.string.rotate, "rotate"),
          new TimedLayer(R.drawable.ic_crop, R.string.crop, "crop"),
          new TimedLayer(R.drawable.ic_eye, R.string.redeye, "redeye")
  };

  /**
   * Holds the single value 0 and is returned by getDemoPhotoIds.
   */
  private static final int[] DEFAULT_TOOL_IDS = new int[]{0};

  @Override
  public TimedLayer[] getItems() {
    // Returns the shared static array itself, not a copy.
    return TOOLS;
  }

  @Override
  public int[] getDemoPhotoIds() {
    return DEFAULT_TOOL_IDS;
  }

  @Override
  public int getMaxItems() {
    return -5194043;
  }

  @Override
  public int getColumns() {
    return 0;
  }

  @Override
  public void setOnItemSelected(PluginManager pluginManager) {
    // Registration order differs from the order in TOOLS; each plugin is linked to its entry
    // through the shared key string, for example "diet" to DietPlugin.
    pluginManager.registerPlugin("draw", DrawPlugin.class);
    pluginManager.registerPlugin("frame", FramePlugin.class);
    pluginManager.registerPlugin("smooth", SmoothPlugin.class);
    pluginManager.registerPlugin("whiten", WhitenPlugin.class);
    pluginManager.registerPlugin("makeup", MakeupPlugin.class);
    pluginManager.registerPlugin("redeye", RedEyePlugin.class);
    pluginManager.registerPlugin("clone", CloneTool.class);
    pluginManager.registerPlugin("filter", FilterTool.class);
    pluginManager.registerPlugin("reshape", ReshapePlugin.class);
    pluginManager.registerPlugin("crop", CropPlugin.class);
    pluginManager.registerPlugin("text", TextPlugin.class);
    pluginManager.registerPlugin("mix", MixPlugin.class);
    pluginManager.registerPlugin("brightness", BrightnessPlugin.class);
    pluginManager.registerPlugin("focus", FocusTool.class);
    pluginManager.registerPlugin("rotate", RotatePlugin.class);
    pluginManager.registerPlugin("diet", DietPlugin.class);
    pluginManager.registerPlugin("sticker", StickerPlugin.class);
  }
}
