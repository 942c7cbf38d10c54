/*
 * Calls the plug-in's static API inside a running workbench. It covers the default instance, the
 * persisted preference and saving across a bundle stop. It also covers service proxies that call a
 * local HTTP invoker server both directly and through that server acting as an HTTP proxy.
 */
package com.bralatro.common.service.preference;

import static org.junit.jupiter.api.Assertions.*;

import com.bralatro.stubs.ServicesServer;
import com.bralatro.stubs.ServicesServer.EchoService;
import com.sun.net.httpserver.HttpServer;

import java.util.List;

import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.FrameworkUtil;

/** The plug-in's public calls, as other plug-ins make them in the workbench. */
public class ServicePreferencePluginTest {

	static IPreferenceStore store() {
		return ServicePreferencePlugin.getDefault().getPreferenceStore();
	}

	@Test
	void startSetsThePluginAndTheServiceUrlDefault() {
		assertNotNull(ServicePreferencePlugin.getDefault());
		assertNotNull(ServicePreferencePlugin.getServicePreference());
		store().setToDefault("service.url.pref");
		// Resetting the URL key exposes the default that the plug-in sets on start.
		assertEquals("http://services.example/", ServicePreferencePlugin.getServicePreference().getServiceUrl());
	}

	@Test
	void credentialsAreKeptWithTheirPasswordsEncrypted() {
		PersistedServicePreference pref = ServicePreferencePlugin.getServicePreference();
		pref.setUsername("");
		pref.setOrganization("");
		store().setValue("service.password.pref", "");
		// With username, organization and stored password all empty, the credentials count as
		// empty. Setting only the organization makes them non-empty.
		assertTrue(pref.emptyCredentials());
		assertEquals("", pref.getPassword());

		pref.setOrganization("org");
		assertFalse(pref.emptyCredentials());
		pref.setUsername("user");
		pref.setPassword("pa55");
		pref.setProxyUsername("puser");
		pref.setProxyPassword("ppass");
		assertEquals("pa55", pref.getPassword());
		// The setters store passwords encrypted, and the getters decrypt them.
		assertNotEquals("pa55", store().getString("service.password.pref"));
		assertEquals("ppass", pref.getProxyPassword());
		assertNotEquals("ppass", store().getString("service.proxy.password"));
		assertEquals("puser", pref.getProxyUsername());
		assertEquals("user@org", pref.getOrganizationAndUsername());
		// The fully qualified name appends a fixed suffix to user@org, and the test server below
		// expects this form.
		assertEquals("user@org@Jump Developer Desktop", pref.getFullyQualifiedUsername());
		// Lists the preference keys; the proxy username and password keys are not among them.
		assertEquals(List.of("service.url.pref", "service.username.pref", "service.password.pref", "service.proxy.on",
				"service.proxy.host", "service.proxy.port"), pref.getFields());
	}

	@Test
	void savePreferencesToFileSystemWritesChangesAndDoesNothingAfterStop() throws Exception {
		store().setValue("service.proxy.host", "saved.host");
		assertTrue(store().needsSaving());
		ServicePreferencePlugin.savePreferencesToFileSystem();
		assertFalse(store().needsSaving());

		Bundle bundle = FrameworkUtil.getBundle(ServicePreferencePlugin.class);
		// After stop, getDefault is null and saving must do nothing without failing. The finally
		// block restarts the bundle so that later tests find the plug-in.
		bundle.stop();
		try {
			assertNull(ServicePreferencePlugin.getDefault());
			ServicePreferencePlugin.savePreferencesToFileSystem();
		} finally {
			bundle.start();
		}
	}

	@Test
	void serviceProxiesReachTheServicesServerWithTheStoredSettings() throws Exception {
		PersistedServicePreference pref = ServicePreferencePlugin.getServicePreference();
		pref.setUsername("user");
		pref.setOrganization("org");
		pref.setPassword("pa55");
		pref.setProxyUsername("puser");
		pref.setProxyPassword("ppass");
		// Port 0 binds a free loopback port. The server accepts only these credentials.
		HttpServer server = ServicesServer.start(0, "user@org@Jump Developer Desktop", "pa55", "puser", "ppass");
		String local = "http://localhost:" + server.getAddress().getPort();
		try {
			store().setValue("service.proxy.on", false);
			store().setValue("service.url.pref", local + "/");
			// The base is local plus "/", so the request goes to local/echo. The server's root
			// context serves any path.
			EchoService service = (EchoService) ServicePreferencePlugin.getServiceProxy("echo", EchoService.class);
			assertEquals("user@org@Jump Developer Desktop sent hi", service.echo("hi"));

			// The base given here is joined to "/base" as is.
			service = (EchoService) ServicePreferencePlugin.getServiceProxy(local, "/base", EchoService.class);
			assertEquals("user@org@Jump Developer Desktop sent base", service.echo("base"));

			// With the default URL and the proxy on, the absolute default URL travels in the
			// request line to the local server. The default host is never contacted, and
			// Proxy-Authorization is checked.
			store().setToDefault("service.url.pref");
			store().setValue("service.proxy.on", true);
			store().setValue("service.proxy.host", "localhost");
			store().setValue("service.proxy.port", server.getAddress().getPort());
			service = (EchoService) ServicePreferencePlugin.getServiceProxy("echo", EchoService.class);
			assertEquals("user@org@Jump Developer Desktop via proxy puser sent proxied", service.echo("proxied"));

			pref.setPassword("wrong");
			// The new proxy sends the wrong password, and the 401 surfaces as a RuntimeException
			// whose message contains the status.
			EchoService refused = (EchoService) ServicePreferencePlugin.getServiceProxy("echo", EchoService.class);
			assertTrue(assertThrows(RuntimeException.class, () -> refused.echo("x")).getMessage().contains("401"));
		} finally {
			// Restores the proxy flag so that other tests connect directly.
			store().setValue("service.proxy.on", false);
			server.stop(0);
		}
	}
}
