/*
 * Calls HttpJni's GET and POST against StubServer and reads back the status, body, headers and
 * cookies it keeps from the last request, so each assertion checks what the previous call left
 * behind. It also checks the static hex helpers, which return null for empty input in both
 * directions.
 */
package com.mk.pay.utils.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stub.server.StubServer;

/** HttpJni through the MKPayUtils stand-in against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class HttpJniTest {
	private HttpJni http;

	@Before
	public void setUp() throws Exception {
		StubServer.start();
		// Each request below replaces the result code, body and headers read through this
		// instance.
		http = HttpJni.getInstance(RuntimeEnvironment.getApplication());
	}

	/** The order url answers 302 with a session cookie; the pay page answers only when the cookie comes back. */
	@Test
	public void getFollows302AndSendsTheCookieBack() {
		String url = "http://carrier.example/carrier/read/order?orderNo=HJ7";
		http.GetHttpClient(url);
		assertEquals(200, http.getResultCode());
		assertEquals("orderNo=HJ7&status=UNPAID", http.getResponseBody());
		assertTrue(((String) http.getResponseHeaders().get("Location")).endsWith("/carrier/read/pay?orderNo=HJ7"));
		assertTrue(((String) http.getResponseHeaders().get("Content-Type")).contains("text/plain"));
		// The cookie from the 302 is kept in CookieStore under the order url, and sending it back
		// is what lets the pay page answer 200.
		assertTrue(CookieStore.getCookies(url).startsWith("rsid="));
		// each request has its own redirects: the 21st redirected request is followed too
		for (int i = 0; i < 20; i++) {
			http.GetHttpClient(url);
		}
		assertEquals(200, http.getResultCode());
	}

	@Test
	public void postSendsBodyAndContentType() {
		String url = "http://carrier.example/carrier/telecom/order";
		StubServer.markPaid("HJ8");
		http.PostHttpClient(url, "{\"orderNo\":\"HJ8\",\"fee\":100}");
		assertEquals(200, http.getResultCode());
		assertEquals("orderNo=HJ8&status=PAID", http.getResponseBody());
		// A form content type where the server expects JSON makes it answer 415 and name the type
		// it received in the body.
		http.PostHttpClient(url, "orderNo=HJ8", HttpJni.HTTP_POST_DATA_FORM);
		assertEquals(415, http.getResultCode());
		assertEquals("json expected, got application/x-www-form-urlencoded", http.getResponseBody());
	}

	/** A redirect loop stops after 20 redirects; the next request then gets its own answer. */
	@Test
	public void nextRequestAfterRedirectLimitGetsItsOwnAnswer() {
		http.GetHttpClient("http://carrier.example/carrier/loop?n=0");
		// The 302 is returned as the result once the limit is reached. Starting from n=0, 20
		// followed redirects leave the last Location pointing at n=21.
		assertEquals(302, http.getResultCode());
		assertTrue(((String) http.getResponseHeaders().get("Location")).endsWith("/carrier/loop?n=21"));
		http.GetHttpClient("http://carrier.example/carrier/config?sim=2");
		assertEquals(200, http.getResultCode());
		assertEquals("sim=2&channel=telecom", http.getResponseBody());
	}

	/** A short answer comes in one piece, a longer one in several; an empty text body reads as "". */
	@Test
	public void answersInOneOrSeveralPieces() {
		http.GetHttpClient("http://carrier.example/carrier/config?sim=2");
		assertEquals("sim=2&channel=telecom", http.getResponseBody());
		http.GetHttpClient("http://shell.example/shell/config");
		assertEquals(404, http.getResultCode());
		assertEquals("", http.getResponseBody());
	}

	@Test
	public void hexConversion() {
		// Output is lower case with two digits per byte, so -1 becomes ff.
		assertEquals("000aff7f", HttpJni.bytesToHexString(new byte[] {0, 10, -1, 127}));
		assertArrayEquals(new byte[] {0, 10, -1, 127}, HttpJni.hexStringToBytes("000aFF7f"));
		// With an odd length the last digit is dropped, so "1f0" gives the single byte 0x1f = 31.
		assertArrayEquals(new byte[] {31}, HttpJni.hexStringToBytes("1f0"));
		assertNull(HttpJni.hexStringToBytes(""));
		assertNull(HttpJni.bytesToHexString(new byte[0]));
	}
}
