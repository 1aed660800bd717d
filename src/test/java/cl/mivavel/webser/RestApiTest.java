/*
 * Tests the REST API built from RestApp under /api, with statistics kept. A fresh server starts
 * before each test, and ServerTestBase stops it afterwards. The checks cover JSON replies by
 * default, XML when asked for, 400 when a required parameter is absent, 404 for unknown paths or
 * services, and the request counters in the web statistics.
 */
package cl.mivavel.webser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RestApiTest extends ServerTestBase {
	@BeforeEach
	void startApi() throws Exception {
		// keep.statistics is on so the web stats report counts, unlike HandlersTest, where the
		// stats report that no information is available.
		start("webser.restapi.api.context=/api", "webser.restapi.api.classnames=cl.mivavel.webser.rest.RestApp", "webser.keep.statistics=true");
	}

	@Test
	void channelInfo() throws Exception {
		assertEquals("{\"channelName\":\"a\",\"channelOwner\":\"b\"}", get("/api/main/channel_info?channelName=a&channelOwner=b").body());
		// With Accept set to application/xml, the same result is rendered as XML under a
		// channelList root.
		assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?><channelList><channelName>a</channelName><channelOwner>b</channelOwner></channelList>",
				get("/api/main/channel_info?channelName=a&channelOwner=b", "Accept", "application/xml").body());
		assertReply(400, "Missing parameter: channelName", get("/api/main/channel_info?channelOwner=b"));
	}

	@Test
	void objectInfo() throws Exception {
		assertEquals("{\"objectName\":\"a\",\"objectType\":\"b\"}", get("/api/main/object_info?objectName=a&objectType=b").body());
		assertReply(400, "Missing parameter: objectName", get("/api/main/object_info"));
	}

	@Test
	void paramInfo() throws Exception {
		assertReply(200, "{\"paramName\":\"a\"}", get("/api/main/param_info?paramName=a"));
		assertEquals(404, get("/api/main/nothing").statusCode());
	}

	@Test
	void metaStats() throws Exception {
		assertReply(200, "{\"statsType\":\"a\",\"serverName\":\"b\",\"execName\":\"c\"}", get("/api/meta/stats?statsType=a&serverName=b&execName=c"));
		// metaName selects the service whose upper-cased name prefixes STATS_GET, so "other" leads
		// to OTHER.STATS_GET, which no listener handles.
		assertReply(404, "Service not found: OTHER.STATS_GET", get("/api/meta/stats?metaName=other"));
	}

	@Test
	void webStats() throws Exception {
		HttpResponse<String> resp;

		get("/api/main/param_info");
		// The earlier param_info call has no paramName, so it is the one 4xx response. The count
		// of 2 includes this stats request itself.
		resp = get("/api/web/stats");
		assertEquals(200, resp.statusCode());
		assertTrue(resp.body().startsWith("Statistics of WebServer WEBSER\nNumber of requests: 2\n"), resp.body());
		assertTrue(resp.body().contains("Number of requests with 4xx response: 1\n"), resp.body());
		// serverName selects whose STATS_GET is asked, so an unknown name gives 404 with
		// NOBODY.STATS_GET in the body.
		assertReply(404, "Service not found: NOBODY.STATS_GET", get("/api/web/stats?serverName=nobody"));
	}

	private static void assertReply(int status, String body, HttpResponse<String> resp) {
		assertEquals(status, resp.statusCode());
		assertEquals(body, resp.body());
	}
}
