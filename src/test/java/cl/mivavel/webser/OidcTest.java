/*
 * Tests OIDC protection of REST APIs using two separate OpenIdProvider instances, which are
 * stopped after each test. One API requires the first provider's tokens, one has no oidc entry,
 * and one expects the second provider's issuer while fetching keys from the first provider's JWKS.
 * Another test checks that start-up fails on undefined or incomplete oidc entries.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import network.OpenIdProvider;

class OidcTest extends ServerTestBase {
	private final OpenIdProvider provider = new OpenIdProvider(0);
	private final OpenIdProvider other = new OpenIdProvider(0);

	OidcTest() throws Exception {
	}

	@AfterEach
	void stopProviders() {
		provider.stop();
		other.stop();
	}

	@Test
	void protectedApiAdmitsOnlyValidBearerTokens() throws Exception {
		HttpResponse<String> resp;
		String path;

		// The wrongissuer entry pairs the second provider's issuer with the first provider's JWKS
		// URL.
		start("webser.restapi.api.context=/api", "webser.restapi.api.classnames=cl.mivavel.webser.rest.RestApp", "webser.restapi.api.oidc=prov",
				"webser.oidc.prov.issuer=" + provider.getIssuer(), "webser.oidc.prov.jwks.url=" + provider.getJwksUrl(),
				"webser.restapi.open.context=/open", "webser.restapi.open.classnames=cl.mivavel.webser.rest.RestApp",
				"webser.restapi.wrongissuer.context=/wrong", "webser.restapi.wrongissuer.classnames=cl.mivavel.webser.rest.RestApp",
				"webser.restapi.wrongissuer.oidc=wrong", "webser.oidc.wrong.issuer=" + other.getIssuer(), "webser.oidc.wrong.jwks.url=" + provider.getJwksUrl());
		path = "/api/main/param_info?paramName=a";
		resp = get(path);
		assertEquals(401, resp.statusCode());
		// A refused request carries a bare Bearer challenge, as set in OidcConfig's filter.
		assertEquals("Bearer", resp.headers().firstValue("WWW-Authenticate").orElseThrow());
		assertEquals(200, get(path, "Authorization", "Bearer " + provider.issueToken("alice")).statusCode());
		// A token issued by the second provider is refused, as is an Authorization header that
		// does not start with "Bearer ".
		assertEquals(401, get(path, "Authorization", "Bearer " + other.issueToken("alice")).statusCode());
		assertEquals(401, get(path, "Authorization", "Basic YTpi").statusCode());
		// The token is signed by the provider whose JWKS this entry uses, so the refusal here
		// comes from the issuer check.
		assertEquals(401, get("/wrong/main/param_info?paramName=a", "Authorization", "Bearer " + provider.issueToken("alice")).statusCode());
		// The API with no oidc entry has no filter, so it needs no token.
		assertEquals(200, get("/open/main/param_info?paramName=a").statusCode());
	}

	@Test
	void startFailsOnUnknownOrIncompleteOidc() {
		// Each start fails during configuration: a restapi names an undefined oidc entry, or an
		// oidc entry lacks one of its two required settings.
		assertEquals("Unknown oidc 'nobody' of restapi: api", assertThrows(IllegalArgumentException.class,
				() -> start("webser.restapi.api.context=/api", "webser.restapi.api.oidc=nobody")).getMessage());
		assertEquals("Missing 'jwks.url' of oidc: prov", assertThrows(IllegalArgumentException.class,
				() -> start("webser.oidc.prov.issuer=" + provider.getIssuer())).getMessage());
		assertEquals("Missing 'issuer' of oidc: prov", assertThrows(IllegalArgumentException.class,
				() -> start("webser.oidc.prov.jwks.url=" + provider.getJwksUrl())).getMessage());
	}
}
