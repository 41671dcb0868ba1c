package com.ixneren.photosuite.editor;

/**
 * One main-toolbar button: icon, title, the plugin it opens and an optional one-time tip (by id)
 * shown when the plugin opens, given as a help video name or a layout.
 */
public class TimedLayer {
	private int iconResId;
	private int titleResId;
	private String pluginName;
	private char tipId;
	private String tipText;
	private int tipTextResId;

	public TimedLayer(int iconResId, int titleResId, String pluginName) {
		this.iconResId = iconResId;
		this.titleResId = titleResId;
		this.pluginName = pluginName;
	}

	public TimedLayer(int iconResId, int titleResId, String pluginName, char tipId, String tipText) {
		this(iconResId, titleResId, pluginName);
		this.tipId = tipId;
		this.tipText = tipText;
	}

	public TimedLayer(int iconResId, int titleResId, String pluginName, char tipId, int tipTextResId) {
		this(iconResId, titleResId, pluginName);
		this.tipId = tipId;
		this.tipTextResId = tipTextResId;
	}

	public int getIconResId() {
		return iconResId;
	}

	public int getTitleResId() {
		return titleResId;
	}

	public String getPluginName() {
		return pluginName;
	}

	public char getTipId() {
		return tipId;
	}

	public String getTipText() {
		return tipText;
	}

	public int getTipTextResId() {
		return tipTextResId;
	}
}
