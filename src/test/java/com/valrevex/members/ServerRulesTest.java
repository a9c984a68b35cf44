/*
 * Checks two ServerUtils rules and how far the purchase-point grant goes. checkSigned recomputes
 * the signature of each URL ServerUtils builds and compares it with the URL's signing parameter.
 * searchXmlTag is tried on fixed XML. AddPurchasePointAsyncTask runs against BackendStandIn, and
 * calls turns the backend's request log into the ordered list of API names that were hit. The
 * grant tests share the result and data fields, and grant resets both before each run.
 */
package com.valrevex.members;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.valrevex.members.standin.BackendStandIn;

import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The point API's signing and status tags, and where the purchase-point grant stops. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

	/**
	 * Windows-31J is the same charset as MS932, which the digest uses, so decoding and hashing
	 * agree on the bytes of Japanese values.
	 */
	private static final Charset SJIS = Charset.forName("Windows-31J");

	private BackendStandIn standIn;

	@Before
	public void startBackend() throws Exception {
		standIn = BackendStandIn.start();
	}

	@After
	public void stopBackend() {
		standIn.stop();
	}

	/**
	 * Checks the signing as the service does: md5 (lower-case hex of the MS932 bytes) of the sent
	 * parameters before signing, values URL-decoded, followed by the API pass. Returns the values.
	 */
	private static Map<String, String> checkSigned(String url) throws Exception {
		// The query is everything after the first '?'. signing must come last, because only the
		// text before its last occurrence is signed.
		String query = url.substring(url.indexOf('?') + 1);
		// If signing is missing this is -1, and substring(0, -1) below then throws, failing the
		// test.
		int at = query.lastIndexOf("&signing=");
		Map<String, String> values = new LinkedHashMap<>();
		StringBuilder signed = new StringBuilder();
		for (String pair : query.substring(0, at).split("&")) {
			String name = pair.substring(0, pair.indexOf('='));
			// Values are hashed after decoding, so the space in '東京 都' is signed as a plain space
			// whichever way the URL encoded it.
			String value = URLDecoder.decode(pair.substring(name.length() + 1), SJIS);
			values.put(name, value);
			// Rebuilds the name=value pairs in sending order, joined by '&'. The LinkedHashMap
			// keeps that order in the returned values as well.
			signed.append(signed.length() == 0 ? "" : "&").append(name).append('=').append(value);
		}
		byte[] digest = MessageDigest.getInstance("MD5").digest((signed + "YOUR_API_PASS").getBytes("MS932"));
		// %032x pads the unsigned BigInteger to 32 lower-case hex digits, so a digest that starts
		// with zero bytes still matches. at + 9 skips the nine characters of '&signing='. The URL
		// serves as the assertion message.
		assertEquals(url, String.format("%032x", new BigInteger(1, digest)), query.substring(at + 9));
		return values;
	}

	@Test
	public void everyPointApiCallIsSignedOverTheValuesItSends() throws Exception {
		// A value with a space and Japanese text checks that encoding and signing both work on the
		// same decoded text.
		assertEquals("東京 都", checkSigned(ServerUtils.getAppId("東京 都")).get("customAttribute100"));
		Map<String, String> ins = checkSigned(ServerUtils.insMember("N1", "pw1", "大阪府"));
		assertEquals("大阪府", ins.get("customAttribute100"));
		assertEquals("N1", ins.get("netShopMemberId"));
		assertEquals("TOKEN-1", checkSigned(ServerUtils.updMember("N1", "TOKEN-1")).get("customAttribute98"));
		assertEquals("引っ越し のため", checkSigned(ServerUtils.withdrawMembership("N1", 3, "引っ越し のため")).get("leaveRemarks"));
		assertEquals("I1", checkSigned(ServerUtils.getGrantPointByDetailUrl("M1", "I1")).get("ItemCd1"));
		// The slip-number request carries no value worth checking; it only has to be signed
		// correctly.
		checkSigned(ServerUtils.getSlipNoUrl());
		Map<String, String> upd = checkSigned(ServerUtils.updPurchasePointByDetailUrl(
				"M1", "20240506150405", "9999", "P1", "0", "30", "I1", "来店ポイント", "S1"));
		assertEquals("来店ポイント", upd.get("ItemName1"));
		assertEquals("30", upd.get("specialGrantPoint"));
		assertEquals("S1", checkSigned(ServerUtils.fixGrantPointUrl("M1", "S1")).get("slipNo"));
	}

	@Test
	public void searchXmlTagGivesTheFirstTagTextElseEmpty() {
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Response><GetStatus>success</GetStatus>"
				+ "<Item><SlipNo>12</SlipNo></Item><SlipNo>13</SlipNo><PointId/></Response>";
		assertEquals("success", ServerUtils.searchXmlTag(xml, "GetStatus"));
		// The SlipNo nested in Item comes first in the text, so 12 is returned, not 13.
		assertEquals("12", ServerUtils.searchXmlTag(xml, "SlipNo"));
		// An empty element, a missing tag and a non-XML body all give an empty string rather than
		// null.
		assertEquals("", ServerUtils.searchXmlTag(xml, "PointId"));
		assertEquals("", ServerUtils.searchXmlTag(xml, "UpdStatus"));
		assertEquals("", ServerUtils.searchXmlTag("<html><body>not found", "UpdStatus"));
	}

	/**
	 * Set by the task's listener and reset to null before each run, so a run where the listener
	 * never fires fails when the result is unboxed.
	 */
	private Boolean result;
	private final HashMap<String, String> data = new HashMap<>();

	/** Runs the grant for the member as the beacon service does and returns its listener's answer. */
	private boolean grant(String memberId, String itemCd) throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// The member id is written with commit, synchronously, before the task starts.
		context.getSharedPreferences("brand_pref", Context.MODE_PRIVATE).edit().putString("id", memberId).commit();
		data.clear();
		result = null;
		new AddPurchasePointAsyncTask(context).setListener((isSuccess, callbackData) -> {
			result = isSuccess;
			data.putAll(callbackData);
		}).execute(itemCd).get(30, TimeUnit.SECONDS);
		AppHost.settle();
		return result; // null (listener not called) fails on unboxing
	}

	private List<String> calls() {
		List<String> apis = new ArrayList<>();
		for (String request; (request = standIn.requests.poll()) != null; ) {
			// Reduces each logged request to its API name, so
			// '.../cpapi/getGrantPointByDetail?...' becomes getGrantPointByDetail. poll empties
			// the log as it reads.
			apis.add(request.replaceAll(".*/cpapi/([A-Za-z]+)\\?.*", "$1"));
		}
		return apis;
	}

	@Test
	public void grantEndsAfterTheFirstStepWithoutSpecialPoints() throws Exception {
		String member = standIn.addMember("a@example.com", "pw");
		standIn.setItemPoints("FREE", 0);
		assertTrue(grant(member, "FREE"));
		// An item worth 0 points: the grant succeeds with SpecialGrantPoint 0 after the first call
		// alone and records no grant.
		assertEquals("0", data.get("SpecialGrantPoint"));
		assertEquals(List.of("getGrantPointByDetail"), calls());
		assertTrue(standIn.grants().isEmpty());
	}

	@Test
	public void grantFailsAtOnceWhenTheItemIsUnknown() throws Exception {
		String member = standIn.addMember("a@example.com", "pw");
		standIn.setItemPoints("I1", 30);
		// An unknown item code fails the grant after one call and passes no data to the listener.
		assertFalse(grant(member, "NO-SUCH-ITEM"));
		assertTrue(data.isEmpty());
		assertEquals(List.of("getGrantPointByDetail"), calls());
		assertTrue(standIn.grants().isEmpty());
	}
}
