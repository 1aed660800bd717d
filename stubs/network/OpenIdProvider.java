package network;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

/**
 * Stand-in for an OpenID provider, the sign-in service whose bearer tokens an "oidc" entry admits.
 * It listens on 127.0.0.1, makes an RSA key, publishes it as a JWKS at /jwks and issues RS256
 * tokens at /token?sub=NAME, with its base URL as issuer and an hour to live. Start it by hand with
 * its main, on the port of args[0] (9090 when absent).
 */
public final class OpenIdProvider {
	/*
	 * Signing key.
	 */
	private final RSAKey key;
	/*
	 * HTTP server.
	 */
	private final HttpServer server;
	/*
	 * Issuer, the base URL.
	 */
	private final String issuer;

	public OpenIdProvider(int port) throws IOException, JOSEException {
		key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		issuer = "http://127.0.0.1:" + server.getAddress().getPort();
		server.createContext("/jwks", exc -> reply(exc, "application/json", new JWKSet(key.toPublicJWK()).toString()));
		server.createContext("/token", exc -> {
			String query;

			try {
				query = exc.getRequestURI().getQuery();
				reply(exc, "text/plain", issueToken(query != null && query.startsWith("sub=") ? query.substring(4) : "anonymous"));
			} catch (JOSEException jexc) {
				throw new IOException(jexc);
			}
		});
		server.start();
	}

	public final String getIssuer() {
		return issuer;
	}

	public final String getJwksUrl() {
		return issuer + "/jwks";
	}

	/**
	 * Issues a signed token for the subject.
	 */
	public final String issueToken(String subject) throws JOSEException {
		SignedJWT jwt;
		long now;

		now = System.currentTimeMillis();
		jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
				new JWTClaimsSet.Builder().issuer(issuer).subject(subject).issueTime(new Date(now)).expirationTime(new Date(now + 3600_000L)).build());
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	public final void stop() {
		server.stop(0);
	}

	/*
	 * Writes a 200 reply.
	 */
	private static void reply(HttpExchange exc, String contentType, String text) throws IOException {
		byte[] body;

		body = text.getBytes(StandardCharsets.UTF_8);
		exc.getResponseHeaders().set("Content-Type", contentType);
		exc.sendResponseHeaders(200, body.length);
		try (OutputStream os = exc.getResponseBody()) {
			os.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		OpenIdProvider prov;

		prov = new OpenIdProvider(args.length > 0 ? Integer.parseInt(args[0]) : 9090);
		System.out.println("issuer=" + prov.getIssuer() + " jwks.url=" + prov.getJwksUrl() + " token: " + prov.getIssuer() + "/token?sub=NAME");
	}
}
