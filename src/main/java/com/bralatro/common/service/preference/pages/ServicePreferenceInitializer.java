/*
 * Registers the default service URL in the plugin's store. setDefault only changes what reads of
 * an unset key return, so a URL the user has saved is kept. No other key gets a default here.
 */
package com.bralatro.common.service.preference.pages;

import com.bralatro.common.service.preference.ServicePreferencePlugin;

import org.eclipse.core.runtime.preferences.AbstractPreferenceInitializer;
import org.eclipse.jface.preference.IPreferenceStore;

public class ServicePreferenceInitializer extends AbstractPreferenceInitializer {
	public static String DEFAULT_SERVICE_URL = "http://services.example/";
	
	public ServicePreferenceInitializer() {
	}

	public void initializeDefaultPreferences() {
		IPreferenceStore store = ServicePreferencePlugin.getDefault()
				.getPreferenceStore();
		
		store.setDefault(
				"service.url.pref",
				DEFAULT_SERVICE_URL);
	}
}
