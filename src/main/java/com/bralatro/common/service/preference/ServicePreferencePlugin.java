/*
 * An Eclipse UI plugin that keeps static references to its running instance and to one shared
 * PersistedServicePreference, plus a per-instance list of event listeners that the preference page
 * notifies. The constructor fills both statics. stop clears only the instance, so afterwards
 * getDefault returns null while getServicePreference still returns the old object. Service proxies
 * are built by passing that shared preference to JumpCommonCoreSpringUtils.
 */
package com.bralatro.common.service.preference;

import com.bralatro.common.service.preference.listeners.IServicePreferenceEventListener;
import com.bralatro.common.service.preference.pages.Messages;
import com.bralatro.jump.common.core.utils.JumpCommonCoreSpringUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.preference.IPersistentPreferenceStore;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;

public class ServicePreferencePlugin extends AbstractUIPlugin {
	public static final String PLUGIN_ID = "com.bralatro.common.service.preference";
	private static ServicePreferencePlugin _plugin;
	private static PersistedServicePreference _servicePreference;
	/**
	 * Holds every registered listener in registration order, duplicates included. The getter
	 * returns this live list, and the page picks listeners by subinterface type.
	 */
	private List<IServicePreferenceEventListener> _servicePreferenceEventListeners;

	public ServicePreferencePlugin() {
		super();
		_plugin = this;
		_servicePreference = new PersistedServicePreference();
		_servicePreferenceEventListeners = new ArrayList<IServicePreferenceEventListener>();
	}
	
	public void addServicePreferenceEventListener(IServicePreferenceEventListener listener) {
		_servicePreferenceEventListeners.add(listener);
	}
	
	public List<IServicePreferenceEventListener> getServicePreferenceEventListeners() {
		return _servicePreferenceEventListeners;
	}

	public void start(BundleContext context) throws Exception {
		super.start(context);
	}

	public void stop(BundleContext context) throws Exception {
		// Cleared before super.stop, so getDefault returns null from the start of shutdown.
		_plugin = null;
		super.stop(context);
	}
	
	public static Object getServiceProxy(String uri, Class serviceClass) throws IOException {
		return JumpCommonCoreSpringUtils.getServiceProxy(getServicePreference(), uri, serviceClass);
	}
	
	public static Object getServiceProxy(String baseURI, String uri, Class serviceClass) throws IOException {
		return JumpCommonCoreSpringUtils.getServiceProxy(getServicePreference(), baseURI, uri, serviceClass);
	}
	
	public static void getUserService() {
		Messages.getString("ServicePreferencePlugin.userService.uri");
	}

	public static ServicePreferencePlugin getDefault() {
		return _plugin;
	}

	public static ImageDescriptor getImageDescriptor(String path) {
		return imageDescriptorFromPlugin(PLUGIN_ID, path);
	}

	public static void savePreferencesToFileSystem() throws IOException {
		// Does nothing when no plugin is running or when the store has no unsaved changes. The
		// cast requires the store to implement IPersistentPreferenceStore, or it throws
		// ClassCastException.
		if (_plugin == null) {
			return;
		}

		if (_plugin.getPreferenceStore().needsSaving()) {
			((IPersistentPreferenceStore) _plugin.getPreferenceStore()).save();
		}
	}

	public static PersistedServicePreference getServicePreference() {
		return _servicePreference;
	}
}
