/*
 * Calls the deployed web app over HTTP at the base URL from hello.baseUrl and checks its
 * responses. One test waits for startup lines in the server log named by hello.serverLog; the
 * others fetch /a, /A, /b and /test, whose body is a bracketed list, filtered by state and email.
 */
package ch.ipi.hello.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** The web app as deployed in WildFly by the build (pre-integration-test), called over HTTP. */
class RootIT {
	/**
	 * The system property overrides the local default address.
	 */
	private static final String BASE = System.getProperty("hello.baseUrl", "http://127.0.0.1:8080/015_web");
	private static final HttpClient HTTP = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

	private static HttpResponse<String> get(String path) throws Exception {
		HttpRequest request = HttpRequest.newBuilder(URI.create(BASE + path)).timeout(Duration.ofSeconds(30)).build();
		return HTTP.send(request, HttpResponse.BodyHandlers.ofString());
	}

	private static String ok(String path) throws Exception {
		HttpResponse<String> response = get(path);
		// The path and body go into the failure message, so a server error shows with the request
		// that caused it.
		assertEquals(200, response.statusCode(), path + ": " + response.body());
		return response.body();
	}

	@Test
	void startupSeedsTheFormsAndRunsTheAsyncCall() throws Exception {
		Path log = Path.of(System.getProperty("hello.serverLog"));
		String text = "";
		// Polls the log up to 60 times, 500 ms apart with no wait before the first read, so about
		// 30 seconds at most, until the async line shows.
		for (int i = 0; i < 60 && !text.contains("async after startup"); i++) {
			Thread.sleep(i == 0 ? 0 : 500);
			text = Files.readString(log);
		}
		// Any hex value may follow startup.
		assertTrue(Pattern.compile("ServerLifecycleImplA] .*startup \\p{XDigit}+").matcher(text).find(), "no startup in " + log);
		assertTrue(Pattern.compile("ServerLifecycleImplA] .*async after startup").matcher(text).find(), "no async call in " + log);
		// only the first seeded form has k1=v1, which every find requires
		assertTrue(ok("/test").matches("\\[\\p{XDigit}{8}(-\\p{XDigit}{4}){3}-\\p{XDigit}{12}]"));
	}

	@Test
	void svcSelectsTheNamedServiceIgnoringCase() throws Exception {
		// ServiceImplA looks for the contact email "foo", which no form has
		assertEquals("[]", ok("/a"));
		assertEquals("[]", ok("/A"));
		// No service is named b, so the request fails with status 500.
		assertEquals(500, get("/b").statusCode());
	}

	@Test
	void testFindsFormsByStateAndTrimmedUpperCaseEmail() throws Exception {
		String first = ok("/test");
		assertEquals(first, ok("/test?state=BEREIT"));
		assertEquals(first, ok("/test?email=a@b.de"));
		assertEquals(first, ok("/test?state=BEREIT&email=%20A@B.DE%20"));
		assertEquals("[]", ok("/test?email=x@y.li"));
		// An unknown state or an unmatched email yields an empty list, alone or combined.
		assertEquals("[]", ok("/test?state=UNBEKANNT"));
		assertEquals("[]", ok("/test?state=BEREIT&email=x@y.li"));
	}
}
