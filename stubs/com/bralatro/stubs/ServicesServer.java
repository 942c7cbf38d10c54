package com.bralatro.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

/**
 * Stand-in for the services server, which cannot be had here. It serves Spring HTTP invoker
 * requests for EchoService on a loopback port, only with the HTTP Basic credentials it was
 * started with (401 otherwise). It also takes requests sent to it as an HTTP proxy (absolute URI
 * in the request line); when started with proxy credentials it then checks Proxy-Authorization
 * (407 otherwise). Start: ServicesServer port username password [proxyUsername proxyPassword]
 */
public class ServicesServer {

	/** The one service of the stand-in: answers with the caller it authenticated and the text. */
	public interface EchoService {
		String echo(String text);
	}

	private static final ThreadLocal<String> CALLER = new ThreadLocal<>();

	public static HttpServer start(int port, String username, String password,
			String proxyUsername, String proxyPassword) throws IOException {
		SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
		exporter.setServiceInterface(EchoService.class);
		exporter.setService((EchoService) text -> CALLER.get() + " sent " + text);
		exporter.setBeanClassLoader(ServicesServer.class.getClassLoader());
		exporter.afterPropertiesSet();

		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> {
			boolean proxied = exchange.getRequestURI().isAbsolute();
			String caller = username;
			if (proxied && proxyUsername != null) {
				if (!basic(proxyUsername, proxyPassword).equals(
						exchange.getRequestHeaders().getFirst("Proxy-Authorization"))) {
					exchange.sendResponseHeaders(407, -1);
					exchange.close();
					return;
				}
				caller += " via proxy " + proxyUsername;
			}
			if (!basic(username, password).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			CALLER.set(caller);
			try {
				exporter.handle(exchange);
			} finally {
				CALLER.remove();
			}
		});
		server.start();
		return server;
	}

	private static String basic(String username, String password) {
		return "Basic " + Base64.getEncoder()
				.encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
	}

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), args[1], args[2], args.length > 4 ? args[3] : null,
				args.length > 4 ? args[4] : null);
		System.out.println("Services stand-in listening on http://localhost:" + args[0] + "/");
	}
}
