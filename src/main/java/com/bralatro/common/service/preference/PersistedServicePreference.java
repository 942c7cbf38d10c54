/*
 * Reads and writes the service connection and proxy settings in the plugin's Eclipse preference
 * store, and holds no state of its own besides a static key list. Each getter and setter looks the
 * plugin up again through ServicePreferencePlugin.getDefault(), so every call needs the plugin to
 * be constructed and not yet stopped. Both passwords are encrypted by their setters and decrypted
 * by their getters. The other values pass through unchanged.
 */
package com.bralatro.common.service.preference;

import com.bralatro.common.encryption.JumpCommonCoreEncryptionManager;

import java.util.ArrayList;
import java.util.List;

public class PersistedServicePreference implements IServicePreference {
	
	/**
	 * Shared by every instance and returned as is by getFields, so a caller that changes the list
	 * changes it for all instances.
	 */
	private static ArrayList<String> _serviceFields;

	static {
		_serviceFields = new ArrayList<String>();
		
		_serviceFields.add("service.url.pref");
		_serviceFields.add("service.username.pref");
		_serviceFields.add("service.password.pref");
		_serviceFields.add("service.proxy.on");
		_serviceFields.add("service.proxy.host");
		_serviceFields.add("service.proxy.port");
	}
	
	public PersistedServicePreference() {
	}

	@Override
	public boolean emptyCredentials() {
		// Unset keys read as the store's empty-string default. So this is true only when username,
		// password and organization are all empty, and any one of them being set makes it false.
		if(getUsername().isEmpty() && getPassword().isEmpty() && getOrganization().isEmpty())
			return true;
		return false;
	}
	
	@Override
	public String getOrganizationAndUsername() {
		return getUsername() + "@" + getOrganization();
	}
	
	@Override
	public String getFullyQualifiedUsername() {
		// With username "u" and organization "o", this yields "u@o@" followed by the fixed suffix.
		return getUsername() + "@" + getOrganization() + "@" + "Jump Developer Desktop";
	}

	public String getServiceUrl() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.url.pref");
	}

	public String getUsername() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.username.pref");
	}

	public String getPassword() {
		String pass = ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.password.pref");
		// An empty stored value is returned without decryption, so an unset password reads as
		// empty.
		if(pass.isEmpty())
			return pass;
		return JumpCommonCoreEncryptionManager.defaultDecryptString(pass);
	}

	public String getOrganization() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.organization.pref");
	}

	public boolean isProxyOn() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getBoolean("service.proxy.on");
	}

	public String getProxyHost() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
		.getString("service.proxy.host");
	}

	/**
	 * The store's int is boxed into an Integer. An unset port reads as the store's int default, 0.
	 */
	public Integer getProxyPort() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getInt("service.proxy.port");
	}

	@Override
	public void setUsername(String username) {
		ServicePreferencePlugin.getDefault().getPreferenceStore()
			.setValue("service.username.pref", username);
	}
	
	@Override
	public void setOrganization(String organization) {
		ServicePreferencePlugin.getDefault().getPreferenceStore()
			.setValue("service.organization.pref", organization);
	}

	@Override
	public void setPassword(String password) {
		// Only the encrypted form reaches the store, and getPassword reverses it on read.
		ServicePreferencePlugin.getDefault().getPreferenceStore()
			.setValue("service.password.pref", 
					JumpCommonCoreEncryptionManager.defaultEncryptString(password));
	}

	@Override
	public List<String> getFields() {
		return _serviceFields;
	}

	@Override
	public String getProxyUsername() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.proxy.username");
	}

	@Override
	public String getProxyPassword() {
		String pass = ServicePreferencePlugin.getDefault().getPreferenceStore()
				.getString("service.proxy.password");
		if(pass.isEmpty())
			return pass;
		return JumpCommonCoreEncryptionManager.defaultDecryptString(pass);
	}
	
	@Override
	public void setProxyPassword(String password) {
		ServicePreferencePlugin.getDefault().getPreferenceStore()
			.setValue("service.proxy.password", 
					JumpCommonCoreEncryptionManager.defaultEncryptString(password));
	}

	@Override
	public void setProxyUsername(String username) {
		ServicePreferencePlugin.getDefault().getPreferenceStore()
			.setValue("service.proxy.username", username);
	}
}
