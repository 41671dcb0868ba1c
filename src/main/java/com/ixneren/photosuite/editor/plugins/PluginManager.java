package com.ixneren.photosuite.editor.plugins;

import android.content.Context;
import android.view.ViewGroup;

import com.ixneren.photosuite.editor.gallery.EditorConfigHolder;

import java.util.HashMap;
import java.util.Map;

/**
 * Registry and active plugin holder.
 */
public class PluginManager {
	/**
	 * Possible plugin actions status.
	 */
	public static enum PluginStatus {
		/** The plugin is available. */
		OK,
		/** Couldn't find such plugin. */
		NO_SUCH_PLUGIN,
		/** Not supported for an empty layer. */
		EMPTY_LAYER_NOT_SUPPORTED;
	}

	/** The currently active plugin (can be <code>null</code>). */
	private EditorPlugin activePlugin = null;

	/** Context reference, used for initing the plugins. */
	private Context context;

	/** Gateway to the editor. */
	private PluginHost host;

	/** Registered plugins. */
	private Map<String, PluginEntry> pluginEntries = new HashMap<String, PluginEntry>();

	/**
	 * Holder for plugin info.
	 */
	private static class PluginEntry {
		private Class<? extends EditorPlugin> pluginClass;
		/**
		 * Created on first getPlugin call and kept until release.
		 */
		private EditorPlugin instance;

		private PluginEntry(Class<? extends EditorPlugin> pluginClass) {
			this.pluginClass = pluginClass;
		}
	}

	/**
	 * Creates the manager and registers it with the editor configuration.
	 * 
	 * @param context
	 *            {@link Context}
	 * @param host
	 *            the {@link PluginHost} gateway
	 */
	public PluginManager(Context context, PluginHost host) {
		this.context = context;
		this.host = host;
		// The manager registers itself with the global editor config on construction.
		EditorConfigHolder.getConfig().setOnItemSelected(this);
	}

	/** Clears instances and references, releases context manually. */
	public void release() {
		// Each created plugin is paused and detached. Clearing the entries means every plugin must
		// be registered again before use.
		activePlugin = null;
		context = null;
		for (PluginEntry pluginEntry : pluginEntries.values()) {
			if (pluginEntry.instance != null) {
				pluginEntry.instance.onPause();
				pluginEntry.instance.attach(null, null);
				pluginEntry.instance = null;
			}
		}

		pluginEntries.clear();
	}

	/**
	 * Checks if the given plugin is available.
	 * 
	 * @param pluginName
	 *            the name of the plugin
	 * @return {@link PluginStatus}.
	 */
	public PluginStatus checkPlugin(String pluginName) {
		PluginStatus result;
		// getPlugin creates and resumes the plugin as a side effect, so checking a plugin also
		// instantiates it.
		if (getPlugin(pluginName) == null) {
			result = PluginStatus.NO_SUCH_PLUGIN;
		} else {
			result = PluginStatus.OK;
		}
		return result;
	}

	/**
	 * Main activation method, starts a plugin. If the same plugin is already active, does nothing. Otherwise, deactivates the current plugin, shows the
	 * new plugin's toolbar and starts it.
	 * 
	 * @param pluginName
	 *            the name of the plugin
	 * @param toolbarContainer
	 *            the {@link ViewGroup} that hosts the toolbar
	 * 
	 */
	public void activatePlugin(String pluginName, ViewGroup toolbarContainer) {
		// Compared by identity. Instances are cached per entry, so asking for the active plugin's
		// name again does nothing.
		if (getPlugin(pluginName) != activePlugin) {
			deactivateCurrent(toolbarContainer);
			activePlugin = getPlugin(pluginName);
			// The toolbar is shown before start() because plugins use their toolbar views during
			// onStart.
			activePlugin.showToolbar(toolbarContainer);
			activePlugin.start();
			host.invalidate();
		}
	}

	/**
	 * Deactivates the current active plugin, if it's not <code>null</code>.
	 * 
	 * @param toolbarContainer
	 *            the {@link ViewGroup} that hosts the toolbar
	 * @return <code>true</code> if a plugin has been deactivated
	 */
	public boolean deactivateCurrent(ViewGroup toolbarContainer) {
		boolean result = false;
		if (activePlugin != null) {
			// The secondary toolbar is hidden first, then the main toolbar, and then the plugin is
			// stopped; after that the host's tip and brush size indicator are reset.
			activePlugin.hideSecondaryToolbar();
			activePlugin.hideToolbar(toolbarContainer);
			activePlugin.stop();
			activePlugin = null;
			host.setTip(null);
			host.setShowBrushSize(false);
			host.invalidate();
			result = true;
		}
		return result;
	}

	/**
	 * Getter for active state.
	 * 
	 * @return <code>true</code> if a plugin is active (not <code>null</code>).
	 */
	public boolean hasActivePlugin() {
		return activePlugin != null;
	}

	/**
	 * Registers the given plugin class, and sets it up to be started on demand, using the manager's context object.
	 * 
	 * @param pluginName
	 *            the name of the plugin
	 * @param plugin
	 *            the class of the plugin
	 */
	public void registerPlugin(String pluginName, Class<? extends EditorPlugin> plugin) {
		// Registering a name twice throws instead of replacing the entry, so a name always refers
		// to the same cached instance.
		if (pluginEntries.containsKey(pluginName)) {
			throw new IllegalArgumentException("Plugin already registered [" + pluginName + "]");
		}
		pluginEntries.put(pluginName, new PluginEntry(plugin));
	}

	/**
	 * Retrieves an instance of the given plugin, creating it on first use.
	 * 
	 * @param name
	 *            the plugin's name
	 * @return an {@link EditorPlugin} instance, or <code>null</code> if no plugin is registered under that name
	 */
	EditorPlugin getPlugin(String name) {
		PluginEntry entry = pluginEntries.get(name);
		if (entry == null) {
			return null;
		}
		EditorPlugin plugin = entry.instance;

		if (plugin == null) {
			try {
				// newInstance needs an accessible no-argument constructor; failures are rethrown
				// as IllegalStateException.
				plugin = entry.pluginClass.newInstance();
			} catch (InstantiationException e) {
				throw new IllegalStateException(e);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
			// attach runs before onResume because onResume may already use the context, for
			// example to load resources.
			plugin.attach(context, host);
			plugin.onResume();
			entry.instance = plugin;
		}

		return plugin;
	}

	/**
	 * Getter for the active plugin.
	 * 
	 * @return an instance of {@link EditorPlugin}, which can be <code>null</code>
	 */
	public EditorPlugin getActivePlugin() {
		return activePlugin;
	}
}
