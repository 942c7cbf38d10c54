/*
 * Creates client proxies for Spring HTTP invoker services. The endpoint is a base URL plus a
 * service path. Classes resolve through the service interface's loader, with this class's loader
 * as fallback. Each request connection is opened by a custom executor that reads the preference
 * again for the proxy and the authorization headers.
 */
package com.bralatro.jump.common.core.utils;

import com.bralatro.common.service.preference.IServicePreference;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.HttpInvokerClientConfiguration;
import org.springframework.remoting.httpinvoker.HttpInvokerProxyFactoryBean;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerRequestExecutor;

/**
 * Builds Spring HTTP invoker proxies of remote services from the service preference: its service
 * URL, its credentials (HTTP Basic) and its HTTP proxy.
 */
public class JumpCommonCoreSpringUtils {

	private JumpCommonCoreSpringUtils() {
	}

	public static Object getServiceProxy(IServicePreference pref, String uri, Class serviceClass)
			throws IOException {
		// The base is the preference's service URL as it stands now, so a later URL change needs a
		// new proxy.
		return getServiceProxy(pref, pref.getServiceUrl(), uri, serviceClass);
	}

	public static Object getServiceProxy(IServicePreference pref, String baseURI, String uri,
			Class serviceClass) throws IOException {
		HttpInvokerProxyFactoryBean factory = new HttpInvokerProxyFactoryBean();
		factory.setServiceInterface(serviceClass);
		factory.setServiceUrl(baseURI + uri);
		// Under OSGi the proxy and the results need classes of the caller's bundle and of Spring.
		factory.setBeanClassLoader(new ClassLoader(serviceClass.getClassLoader()) {
			@Override
			protected Class<?> findClass(String name) throws ClassNotFoundException {
				// This is reached only after the parent, the service interface's loader, has
				// failed to find the class.
				return JumpCommonCoreSpringUtils.class.getClassLoader().loadClass(name);
			}
		});
		factory.setHttpInvokerRequestExecutor(new SimpleHttpInvokerRequestExecutor() {
			@Override
			protected HttpURLConnection openConnection(HttpInvokerClientConfiguration config)
					throws IOException {
				URL url = new URL(config.getServiceUrl());
				// The preference is consulted on every connection, so an existing proxy picks up
				// changed credentials and proxy settings. getProxyPort is unboxed here and must
				// not be null while the proxy is on.
				HttpURLConnection con = (HttpURLConnection) (pref.isProxyOn()
						? url.openConnection(new Proxy(Proxy.Type.HTTP,
								new InetSocketAddress(pref.getProxyHost(), pref.getProxyPort())))
						: url.openConnection());
				if (!pref.emptyCredentials())
					con.setRequestProperty("Authorization",
							basic(pref.getFullyQualifiedUsername(), pref.getPassword()));
				// getProxyUsername must not be null while the proxy is on.
				if (pref.isProxyOn() && !pref.getProxyUsername().isEmpty())
					con.setRequestProperty("Proxy-Authorization",
							basic(pref.getProxyUsername(), pref.getProxyPassword()));
				return con;
			}
		});
		// afterPropertiesSet must run before getObject, since it builds the proxy from the
		// properties set above.
		factory.afterPropertiesSet();
		return factory.getObject();
	}

	private static String basic(String username, String password) {
		// Encodes "username:password" in UTF-8 and Base64 and prefixes "Basic ". For example,
		// "puser" and "ppass" encode "puser:ppass".
		return "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}
}
