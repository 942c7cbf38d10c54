/*
 * Opens the service page without blocking, finds its widgets by type, and drives them with
 * synthetic SWT events. Each test then checks the stored values, the preference file on disk and
 * which plug-in listeners fired. Every test starts with the proxy off and an empty stored proxy
 * password.
 */
package com.bralatro.common.service.preference;

import static org.junit.jupiter.api.Assertions.*;

import com.bralatro.common.service.preference.listeners.IServicePreferenceChangePasswordEventListener;
import com.bralatro.common.service.preference.listeners.IServicePreferenceLoginEventListener;
import com.bralatro.common.service.preference.listeners.IServicePreferencePerformLoginEventListener;
import com.bralatro.common.service.preference.pages.ServicePreferencePage;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.PreferencesUtil;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Drives the service page in the workbench's Preferences dialog, as a user does. */
public class ServicePreferencePageTest {
	static final String PAGE_ID = "com.bralatro.common.service.preference.pages.ServicePreferencePage";

	/**
	 * Records listener names in firing order. Each test instance has its own list, so listeners
	 * left registered by earlier tests write to old lists, not this one.
	 */
	final List<String> events = new ArrayList<>();
	PreferenceDialog dialog;
	List<Text> texts;
	List<Button> buttons;

	/**
	 * The listeners are registered again before every test. Two login listeners let the tests
	 * check that they fire in registration order.
	 */
	@BeforeEach
	void registerListeners() {
		ServicePreferencePlugin plugin = ServicePreferencePlugin.getDefault();
		plugin.addServicePreferenceEventListener((IServicePreferenceLoginEventListener) () -> events.add("login1"));
		plugin.addServicePreferenceEventListener((IServicePreferenceChangePasswordEventListener) () -> events.add("password"));
		plugin.addServicePreferenceEventListener((IServicePreferencePerformLoginEventListener) () -> events.add("performLogin"));
		plugin.addServicePreferenceEventListener((IServicePreferenceLoginEventListener) () -> events.add("login2"));
		IPreferenceStore store = plugin.getPreferenceStore();
		store.setValue("service.proxy.on", false);
		store.setValue("service.proxy.password", "");
	}

	/**
	 * Validate Connection and Change Password close the dialog themselves, which leaves getShell
	 * null. open must have run first, or dialog is null.
	 */
	@AfterEach
	void closeDialog() {
		if (dialog.getShell() != null)
			dialog.close();
	}

	/**
	 * The page filter holds only the service page. Texts by index are 0 service URL, 1 proxy host,
	 * 2 port, 3 proxy username and 4 proxy password. Buttons 0 to 2 are Use proxy, Validate
	 * Connection and Change Password.
	 */
	void open() {
		dialog = PreferencesUtil.createPreferenceDialogOn(
				PlatformUI.getWorkbench().getActiveWorkbenchWindow().getShell(), PAGE_ID, new String[] { PAGE_ID }, null);
		dialog.setBlockOnOpen(false);
		dialog.open();
		Control page = ((ServicePreferencePage) dialog.getSelectedPage()).getControl();
		texts = find(page, Text.class);
		buttons = find(page, Button.class);
	}

	/**
	 * Searches depth first, parent before children, which fixes the index order that texts and
	 * buttons rely on.
	 */
	static <T> List<T> find(Control control, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(control))
			found.add(type.cast(control));
		if (control instanceof Composite)
			for (Control child : ((Composite) control).getChildren())
				found.addAll(find(child, type));
		return found;
	}

	void type(int field, String value) {
		texts.get(field).setText(value);
		// setText fires no key event, so KeyUp is sent for the listeners that revalidate a field
		// as keys are released.
		texts.get(field).notifyListeners(SWT.KeyUp, new Event());
	}

	void press(Button button) {
		// Sends only the Selection event, so any widget state must be set beforehand, as tickProxy
		// does.
		button.notifyListeners(SWT.Selection, new Event());
	}

	void tickProxy(boolean on) {
		buttons.get(0).setSelection(on);
		press(buttons.get(0));
	}

	/**
	 * JFace dialogs keep each button's id as its data, which picks out OK among all the shell's
	 * buttons. get throws if there is none.
	 */
	Button okButton() {
		return find(dialog.getShell(), Button.class).stream()
				.filter(b -> Integer.valueOf(IDialogConstants.OK_ID).equals(b.getData())).findFirst().get();
	}

	@Test
	void pageShowsEveryFieldLabelAndButtonWithContextHelp() {
		open();
		Control page = ((ServicePreferencePage) dialog.getSelectedPage()).getControl();
		List<String> labels = new ArrayList<>();
		for (Label label : find(page, Label.class))
			if ((label.getStyle() & SWT.SEPARATOR) == 0)
				labels.add(label.getText());
		assertEquals(Arrays.asList("Service URL:", "Proxy host:", "Proxy port:", "Proxy username:", "Proxy password:"), labels);
		assertEquals(1, find(page, Label.class).stream().filter(l -> (l.getStyle() & SWT.SEPARATOR) != 0).count());
		assertEquals(Arrays.asList("Use proxy", "Validate Connection", "Change Password"),
				buttons.subList(0, 3).stream().map(Button::getText).toList());
		assertEquals(5, texts.size());
		assertEquals(ServicePreferencePlugin.getServicePreference().getServiceUrl(), texts.get(0).getText());
		assertEquals('*', texts.get(4).getEchoChar());
		// The expected id has the form ContextHelpManager builds: the bundle symbolic name plus
		// the page's simple class name.
		assertEquals("com.bralatro.common.service.preference.ServicePreferencePage",
				page.getData("org.eclipse.ui.help"));
	}

	@Test
	void proxyFieldsFollowTheCheckboxAndTheStoredFlag() {
		open();
		// Fields 1 to 4 start disabled because the proxy flag was set false before the test.
		for (int i = 1; i < 5; i++)
			assertFalse(texts.get(i).isEnabled());
		tickProxy(true);
		for (int i = 1; i < 5; i++)
			assertTrue(texts.get(i).isEnabled());
		// OK stores the flag, so the next open shows the box ticked and the fields enabled.
		press(okButton());
		open();
		assertTrue(buttons.get(0).getSelection());
		for (int i = 1; i < 5; i++)
			assertTrue(texts.get(i).isEnabled());
		tickProxy(false);
		for (int i = 1; i < 5; i++)
			assertFalse(texts.get(i).isEnabled());
	}

	@Test
	void okStoresTrimmedValuesEncryptsTheProxyPasswordWritesToDiskAndNotifiesOnChangeOnly() throws Exception {
		open();
		tickProxy(true);
		type(0, "  http://localhost:8080/  ");
		type(1, "  proxy.host  ");
		type(2, "3128");
		type(3, " puser ");
		type(4, " secret ");
		press(okButton());
		// Saving changed values fires only the perform-login listener, not the login or
		// change-password listeners.
		assertEquals(List.of("performLogin"), events);

		PersistedServicePreference pref = ServicePreferencePlugin.getServicePreference();
		assertEquals("http://localhost:8080/", pref.getServiceUrl());
		assertEquals("proxy.host", pref.getProxyHost());
		assertEquals(3128, pref.getProxyPort());
		assertEquals("puser", pref.getProxyUsername());
		assertEquals("secret", pref.getProxyPassword());
		String stored = ServicePreferencePlugin.getDefault().getPreferenceStore().getString("service.proxy.password");
		// The store holds the proxy password encrypted, while the getter returns it in plain text.
		assertNotEquals("secret", stored);
		// Reading the bundle's preference file under the workspace metadata shows that OK flushed
		// the values to disk.
		Path prefs = Paths.get(Platform.getInstanceLocation().getURL().toURI()).resolve(
				".metadata/.plugins/org.eclipse.core.runtime/.settings/com.bralatro.common.service.preference.prefs");
		Properties onDisk = new Properties();
		try (Reader reader = Files.newBufferedReader(prefs)) {
			onDisk.load(reader);
		}
		assertEquals("proxy.host", onDisk.get("service.proxy.host"));
		assertEquals(stored, onDisk.get("service.proxy.password"));

		open();
		assertEquals("secret", texts.get(4).getText());
		press(okButton());
		// OK with nothing changed adds no event.
		assertEquals(List.of("performLogin"), events);

		open();
		type(4, "");
		press(okButton());
		// An empty proxy password is stored empty and shows empty after reopening.
		assertEquals("", pref.getProxyPassword());
		open();
		assertEquals("", texts.get(4).getText());
	}

	@Test
	void okIsRefusedForABadServiceUrlOrAnOutOfRangePort() {
		open();
		tickProxy(true);
		for (String bad : new String[] { "ftp://host/", "not a url", "http://" }) {
			type(0, bad);
			assertFalse(okButton().isEnabled(), bad);
		}
		type(0, "");
		assertTrue(okButton().isEnabled());
		type(0, "https://host/");
		assertTrue(okButton().isEnabled());
		// 65536 is one past the largest TCP port, 65535.
		type(2, "65536");
		assertFalse(okButton().isEnabled());
		type(2, "65535");
		assertTrue(okButton().isEnabled());
	}

	@Test
	void validateConnectionSavesClosesAndNotifiesLoginListenersInOrder() {
		open();
		// The proxy box is unticked, yet the text of the disabled host field is still saved.
		type(1, " vhost ");
		press(buttons.get(1));
		assertNull(dialog.getShell());
		assertEquals("vhost", ServicePreferencePlugin.getServicePreference().getProxyHost());
		// Validate Connection fires both login listeners in registration order and never
		// perform-login.
		assertEquals(List.of("login1", "login2"), events);
	}

	@Test
	void changePasswordSavesClosesAndNotifiesChangePasswordListenersOnly() {
		open();
		type(3, " cuser ");
		press(buttons.get(2));
		assertNull(dialog.getShell());
		assertEquals("cuser", ServicePreferencePlugin.getServicePreference().getProxyUsername());
		// Only the change-password listener fires.
		assertEquals(List.of("password"), events);
	}
}
