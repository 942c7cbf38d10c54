/*
 * A preference page that edits the service URL and proxy settings in the plugin's store and passes
 * user actions on to the listeners registered with ServicePreferencePlugin. OK and both buttons go
 * through savePreferences. It lets the field editors store their values, rewrites the text values
 * trimmed and the proxy password encrypted, then flushes the store to disk. propertyChange records
 * whether any editor fired an event and toggles the proxy editors with the checkbox. OK notifies
 * perform-login listeners only when such a change was recorded. The buttons instead close the
 * shell and notify the login or change-password listeners.
 */
package com.bralatro.common.service.preference.pages;

import com.bralatro.common.service.preference.ServicePreferencePlugin;
import com.bralatro.common.service.preference.listeners.IServicePreferenceChangePasswordEventListener;
import com.bralatro.common.service.preference.listeners.IServicePreferenceEventListener;
import com.bralatro.common.service.preference.listeners.IServicePreferenceLoginEventListener;
import com.bralatro.common.service.preference.listeners.IServicePreferencePerformLoginEventListener;
import com.bralatro.common.service.utils.HttpUrlFieldEditor;
import com.bralatro.eclipse.ui.preference.PasswordFieldEditor;
import com.bralatro.jump.common.ui.help.ContextHelpManager;

import java.io.IOException;
import java.util.List;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.preference.BooleanFieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IntegerFieldEditor;
import org.eclipse.jface.preference.StringFieldEditor;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;

public class ServicePreferencePage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private HttpUrlFieldEditor _serviceUrl;
	private BooleanFieldEditor _useProxy;
	private StringFieldEditor _proxyHost;
	private IntegerFieldEditor _proxyPort;
	private StringFieldEditor _proxyUsername;
	private PasswordFieldEditor _proxyPassword;
	/**
	 * Set by any field editor property event. It is cleared after OK and once the page contents
	 * are built, and it decides whether performOk notifies the perform-login listeners.
	 */
	private boolean _somethingChanged = false;
	
	public ServicePreferencePage() {
		super(FieldEditorPreferencePage.GRID);
		setPreferenceStore(ServicePreferencePlugin.getDefault()
				.getPreferenceStore());
	}

	@Override
	public boolean performOk() {
		// closeShell is false here because the preference dialog closes itself once performOk
		// returns true.
		boolean ret = savePreferences(false);
		
		if (_somethingChanged)
			performLogin();
		
		// Cleared so that a later OK without edits does not log in again.
		_somethingChanged = false;
		
		return ret;
	}

	private boolean savePreferences(boolean closeShell) {
		// Lets each field editor write its value first. The setValue calls below run after it, so
		// the trimmed and encrypted values are the ones left in the store.
		boolean b = super.performOk();
		
		_serviceUrl.setStringValue(_serviceUrl.getStringValue().trim());
		getPreferenceStore().setValue("service.url.pref", _serviceUrl.getStringValue().trim());
		
		_proxyHost.setStringValue(_proxyHost.getStringValue().trim());
		getPreferenceStore().setValue("service.proxy.host", _proxyHost.getStringValue().trim());

		_proxyUsername.setStringValue(_proxyUsername.getStringValue().trim());
		getPreferenceStore().setValue("service.proxy.username", _proxyUsername.getStringValue().trim());
		
		_proxyPassword.setStringValue(_proxyPassword.getStringValue().trim());
		// Goes through setProxyPassword so that the stored proxy password is encrypted. This
		// replaces whatever the password editor stored under the same key.
		ServicePreferencePlugin.getServicePreference().setProxyPassword(_proxyPassword.getStringValue().trim());
		
		try {
			// Flushes the store to disk so the values survive a restart. A failure is shown to the
			// user and makes the result false.
			ServicePreferencePlugin.savePreferencesToFileSystem();
		} catch (IOException e) {
			MessageDialog.openError(getShell(), getTitle(), e.getLocalizedMessage());
			b = false;
		}
		
		// Closing happens after the save whatever its result, so the buttons close the dialog even
		// when the save failed.
		if (closeShell)
			getShell().close();
		
		// The result reflects the field editors' validity as reported by super.performOk and the save.
		return b;
	}

	protected void createFieldEditors() {
		_serviceUrl = new HttpUrlFieldEditor("service.url.pref",
				Messages.getString("ServicePreferencePage.ServiceUrl"),  //$NON-NLS-1$
				getFieldEditorParent());
		_serviceUrl.setEmptyStringAllowed(true);
		addField(_serviceUrl);

		_useProxy = new BooleanFieldEditor("service.proxy.on", Messages
				.getString("ServicePreferencePage.IsProxy"), //$NON-NLS-1$
				getFieldEditorParent());
		addField(_useProxy);

		_proxyHost = new StringFieldEditor("service.proxy.host", Messages
				.getString("ServicePreferencePage.ProxyHost"), //$NON-NLS-1$
				getFieldEditorParent());
		// The initial enabled state comes from the saved proxy flag. propertyChange later follows
		// the checkbox's unsaved value instead.
		_proxyHost.setEnabled(ServicePreferencePlugin.getDefault()
				.getPreferenceStore().getBoolean("service.proxy.on"),
				getFieldEditorParent());
		addField(_proxyHost);

		_proxyPort = new IntegerFieldEditor("service.proxy.port", Messages
				.getString("ServicePreferencePage.ProxyPort"), //$NON-NLS-1$
				getFieldEditorParent());
		// Ports outside 0 to 65535, such as 70000, make the editor invalid.
		_proxyPort.setValidRange(0, 65535);
		_proxyPort.setEnabled(ServicePreferencePlugin.getDefault()
				.getPreferenceStore().getBoolean("service.proxy.on"),
				getFieldEditorParent());
		addField(_proxyPort);

		_proxyUsername = new StringFieldEditor("service.proxy.username", Messages
				.getString("ServicePreferencePage.ProxyUsername"), //$NON-NLS-1$
				getFieldEditorParent());
		_proxyUsername.setEnabled(ServicePreferencePlugin.getDefault()
				.getPreferenceStore().getBoolean("service.proxy.on"),
				getFieldEditorParent());
		_proxyUsername.setEmptyStringAllowed(true);
		addField(_proxyUsername);

		_proxyPassword = new PasswordFieldEditor("service.proxy.password", Messages
				.getString("ServicePreferencePage.ProxyPassword"), //$NON-NLS-1$
				getFieldEditorParent());
		_proxyPassword.setEnabled(ServicePreferencePlugin.getDefault()
				.getPreferenceStore().getBoolean("service.proxy.on"),
				getFieldEditorParent());
		_proxyPassword.setEmptyStringAllowed(true);
		addField(_proxyPassword);
		
		Label sep = new Label(getFieldEditorParent(), SWT.SEPARATOR
				| SWT.HORIZONTAL);
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Spans the two columns that a string field editor uses for its label and text, so the
		// separator runs the full width.
		gd.horizontalSpan = 2;
		sep.setLayoutData(gd);

		// Validate Connection Button
		Button authenticateButton = new Button(getFieldEditorParent(), SWT.PUSH);
		authenticateButton.setText(Messages
				.getString("ServicePreferencePage.auth.button.label")); //$NON-NLS-1$
		authenticateButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				login();
			}
		});
		
		Button changePasswordButton = new Button(getFieldEditorParent(), SWT.PUSH);
		changePasswordButton.setText(Messages
				.getString("ServicePreferencePage.changepwd.button.label")); //$NON-NLS-1$
		changePasswordButton.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				changePassword();
			}
		});
	}

	protected Control createContents(Composite parent) {
		Control c = super.createContents(parent);
		
		// adds the help button
		ContextHelpManager.setContextHelp(parent,  this);
		
		// The store keeps the proxy password encrypted: shows it decrypted, which is no user change.
		_proxyPassword.setStringValue(ServicePreferencePlugin.getServicePreference().getProxyPassword());
		// Any events fired while the editors were being filled would have set the flag, so it is
		// cleared before the user can edit.
		_somethingChanged = false;
		
		return c;
	}

	/**
	 * Saves the preferences, closes the shell and notifies the login listeners.
	 */
	public void login() {
		// The listeners run whatever savePreferences returns, and only after the shell has closed.
		savePreferences(true);
		
		List<IServicePreferenceEventListener> listeners = ServicePreferencePlugin
			.getDefault().getServicePreferenceEventListeners();
		for(IServicePreferenceEventListener listener : listeners) {
			// Only listeners of this subinterface are called. A listener that implements several
			// subinterfaces is called by each matching method.
			if(listener instanceof IServicePreferenceLoginEventListener)
				listener.handleEvent();
		}
	}
	
	/**
	 * Follows the same order as login: save, close the shell, then notify only the change-password
	 * listeners. They run whatever savePreferences returned.
	 */
	public void changePassword() {
		savePreferences(true);
		
		List<IServicePreferenceEventListener> listeners = ServicePreferencePlugin
			.getDefault().getServicePreferenceEventListeners();
		for(IServicePreferenceEventListener listener : listeners) {
			if(listener instanceof IServicePreferenceChangePasswordEventListener)
				listener.handleEvent();
		}
	}
	
	/**
	 * Notifies the perform-login listeners without saving. performOk calls it only after its own
	 * save.
	 */
	public void performLogin() {
		List<IServicePreferenceEventListener> listeners = ServicePreferencePlugin
			.getDefault().getServicePreferenceEventListeners();
		for(IServicePreferenceEventListener listener : listeners) {
			if(listener instanceof IServicePreferencePerformLoginEventListener)
				listener.handleEvent();
		}
	}

	@Override
	public void init(IWorkbench workbench) {
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.preference.FieldEditorPreferencePage#propertyChange(org.eclipse.jface.util.PropertyChangeEvent)
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		// super keeps the page's valid state in step with the editors' validity events.
		super.propertyChange(event);
		Object source = event.getSource();

		// The source is the field editor that fired. For the checkbox, the four proxy editors
		// follow its current value, not the stored flag.
		if (source.equals(_useProxy)) {
			_proxyHost.setEnabled(_useProxy.getBooleanValue(), 
					getFieldEditorParent());
			_proxyPort.setEnabled(_useProxy.getBooleanValue(), 
					getFieldEditorParent());
			_proxyUsername.setEnabled(_useProxy.getBooleanValue(), 
					getFieldEditorParent());
			_proxyPassword.setEnabled(_useProxy.getBooleanValue(), 
					getFieldEditorParent());
		}
		
		// Every event counts, from any editor and of any kind, including validity changes and
		// checkbox toggles.
		_somethingChanged = true;
	}
	
}
