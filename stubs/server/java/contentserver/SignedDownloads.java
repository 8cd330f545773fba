// Stand-in for the CDN of offline downloads: an HTTPS server on localhost that serves a media file only for a URL that the content server signed, until the URL expires.
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * A signed URL is https://localhost:&lt;port&gt;/&lt;file&gt;?Expires=&lt;ms&gt;&amp;Signature=&lt;HMAC of file and expiry&gt;.
 * The certificate is made once per process with the JDK's keytool, and this process's HTTPS clients
 * are pointed at it as their trust store.
 */
final class SignedDownloads {
	private static final long VALID_MS = 10 * 60 * 1000L;
	private static final char[] PASSWORD = "contentserver".toCharArray();
	/** Holds the key store's path: a system property is one per process, also across Robolectric's class loaders. */
	private static final String KEY_STORE_PROPERTY = "contentserver.keyStore";

	private final File mediaDir;
	private final byte[] secret = new byte[32];
	private HttpsServer server;
	private String baseUrl;

	SignedDownloads(File mediaDir) {
		this.mediaDir = mediaDir;
		new SecureRandom().nextBytes(secret);
	}

	void start() throws IOException {
		try {
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStoreFile())) {
				keyStore.load(in, PASSWORD);
			}
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(keyStore, PASSWORD);
			SSLContext sslContext = SSLContext.getInstance("TLS");
			sslContext.init(keyManagerFactory.getKeyManagers(), null, null);
			server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
			server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		baseUrl = "https://localhost:" + server.getAddress().getPort() + "/";
	}

	void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	String sign(String file) {
		long expires = System.currentTimeMillis() + VALID_MS;
		return baseUrl + file + "?Expires=" + expires + "&Signature=" + signature(file, expires);
	}

	private String signature(String file, long expires) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secret, "HmacSHA256"));
			return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal((file + "\n" + expires).getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String file = exchange.getRequestURI().getPath().substring(1);
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), pair.substring(eq + 1));
			}
		}
		int code;
		byte[] body = new byte[0];
		File media = new File(mediaDir, file);
		try {
			long expires = Long.parseLong(query.get("Expires"));
			String given = query.get("Signature");
			if (given == null || !MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8), signature(file, expires).getBytes(StandardCharsets.UTF_8))
					|| expires < System.currentTimeMillis()) {
				code = 403;
			} else if (file.contains("/") || file.startsWith(".") || !media.isFile()) {
				code = 404;
			} else {
				code = 200;
				body = Files.readAllBytes(media.toPath());
				exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
			}
		} catch (NumberFormatException e) {
			code = 403;
		}
		exchange.sendResponseHeaders(code, code == 200 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static synchronized File keyStoreFile() throws IOException {
		if (System.getProperty(KEY_STORE_PROPERTY) == null) {
			File file = new File(Files.createTempDirectory("contentserver").toFile(), "localhost.p12");
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
					"-storetype", "PKCS12", "-keystore", file.getPath(),
					"-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			try {
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			System.setProperty("javax.net.ssl.trustStore", file.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
			System.setProperty(KEY_STORE_PROPERTY, file.getPath());
		}
		return new File(System.getProperty(KEY_STORE_PROPERTY));
	}
}
