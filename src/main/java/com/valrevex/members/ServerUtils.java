/*
 * Builds signed GET URLs for the member and point API calls, parses single values out of their XML
 * replies and can POST a registration id. Most builders compose the parameters twice. The raw
 * string plus the API pass is hashed by md5 to give the signing value. The second string, with
 * free-text values URL-encoded in Windows-31J, is what the URL carries. The two must name the same
 * parameters in the same order, because the signature is computed over the first.
 */
package com.valrevex.members;

import android.net.Uri;
import android.util.Log;
import android.util.Xml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServerUtils {

	/**
	 * Sends regId=value as a fixed-length form POST. A malformed endpoint becomes
	 * IllegalArgumentException and any status other than 200 becomes IOException. The connection
	 * is disconnected in finally on every path.
	 */
	private static void post(String endpoint, String regId)
			throws IOException {

		URL url;
		try {
			url = new URL(endpoint);
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException("invalid url: " + endpoint);
		}
		StringBuilder bodyBuilder = new StringBuilder();

		bodyBuilder.append("regId").append('=').append(regId);
		String body = bodyBuilder.toString();
		Log.v("TEST", "Posting '" + body + "' to " + url);
		byte[] bytes = body.getBytes();
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			// Fixed-length streaming needs the exact byte count, so bytes is computed first and
			// exactly those bytes are written.
			conn.setFixedLengthStreamingMode(bytes.length);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded;charset=UTF-8");
			// post the request
			OutputStream out = conn.getOutputStream();
			out.write(bytes);
			out.close();
			// handle the response
			int status = conn.getResponseCode();
			if (status != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + status);
			}
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * getAppID の URL を生成する。
	 *
	 * @param prefName customAttribute100 に設定する値
	 * @return URL
	 */
	public static String getAppId(String prefName) {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/getAppID?";

		String tenantCd = "7032";
		String shopCd = "9999";
		String apiPass = "YOUR_API_PASS";

		StringBuilder query = new StringBuilder();
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);
		query.append("&customAttribute100=").append(prefName);
		// The signature covers the raw prefName directly followed by apiPass, while the URL below
		// carries the encoded form.
		String signing = md5(query.toString() + apiPass);

		StringBuilder query2 = new StringBuilder();
		query2.append("tenantCd=").append(tenantCd);
		query2.append("&shopCd=").append(shopCd);
		try {
			// URLEncoder writes a space as +, which is turned into %20, while a literal + in the
			// input is already %2B and is left alone. For example, a b becomes a+b and then a%20b.
			query2.append("&customAttribute100=").append(URLEncoder.encode(prefName,"Windows-31j").replace("+", "%20"));

		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		query2.append("&signing=").append(signing);
		Log.d("GetAppID query", query2.toString());

		return cpApiURL + query2.toString();
	}

	/**
	 * クロスポイントに会員を登録する。
	 *
	 * @param netShopMemberId
	 * @return
	 */
	public static String insMember(String netShopMemberId, String password, String prefName) {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/insMember?";
	
		String tenantCd = "7032";
		String shopCd = "9999";
		String apiPass = "YOUR_API_PASS";

		// Here password comes before customAttribute100, shopCd and netShopMemberId; query2 must
		// keep that order.
		StringBuilder query = new StringBuilder();
		query.append("tenantCd=").append(tenantCd);
		query.append("&password=").append(password);
		query.append("&customAttribute100=").append(prefName);
		query.append("&shopCd=").append(shopCd);
		query.append("&netShopMemberId=").append(netShopMemberId);
		String signing = md5(query.toString() + apiPass);
	
		StringBuilder query2 = new StringBuilder();
		query2.append("tenantCd=").append(tenantCd);
		try {
			query2.append("&password=").append(URLEncoder.encode(password,"Windows-31j").replace("+","%20"));
			query2.append("&customAttribute100=").append(URLEncoder.encode(prefName,"Windows-31j").replace("+","%20"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		query2.append("&shopCd=").append(shopCd);
		query2.append("&netShopMemberId=").append(netShopMemberId);
		query2.append("&signing=").append(signing);
		
		// パスワードはログに出さない
		Log.d("insMember query", query2.toString().replaceFirst("&password=[^&]*&", "&password=****&"));
		
		return cpApiURL + query2.toString();
	}

	/**
	 * クロスポイントに会員を更新する。
	 * @param netShopId
	 * @param deviceToken
	 * @return
	 */
	public static String updMember(String netShopId, String deviceToken) {

		// デバイストークンを設定するカスタム属性の番号
		String attributeNo = null;

		String cpApiURL = "https://s2api.point-service.jp/cpapi/updMember?";

		// Unlike the other builders, this single builder is both signed and sent, so netShopId and
		// deviceToken go out without URL-encoding.
		StringBuilder query = new StringBuilder();	// 署名の対象となるクエリ

		String tenantCd = "7032";
		String shopCd = "9999";
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);
		query.append("&netShopMemberId=").append(netShopId);

		// ブランド別 UPD のデバイストークンのときはその属性名が返るからそれを使う
		if ("".isEmpty()) {
			query.append("&customAttribute98=").append(deviceToken);
		} else {
			attributeNo = getBrandAppDeviceTokenCustomAttributeNo();
			if ((attributeNo == null) || attributeNo.isEmpty()) {
				return null;
			}
			query.append("&customAttribute" + attributeNo + "=").append(deviceToken);
		}

		String apiPass = "YOUR_API_PASS";
		// signing is appended only after hashing, so it is not part of the signed text.
		String signing = md5(query.toString() + apiPass);
		query.append("&signing=").append(signing);

		Log.d("updMember query", query.toString());

		return cpApiURL + query.toString();
	}

	/**
	 * 会員システムの API からデバイストークンを upd する属性番号を取得する。
	 * ブランド別 UPD のみ
	 *
	 * @return attributeNo
	 */
	private static String getBrandAppDeviceTokenCustomAttributeNo() {
		// Asks a remote endpoint for the attribute number. For a status under 400 the body is
		// parsed as JSON, and attributeNo is read unless that key is missing or null. A status of
		// 400 or more returns null, and any exception becomes a RuntimeException without its
		// cause.
		String attributeNo = null;
		String domain = "https://brand-portal.example";
		String brandId = "";
		String deviceTokenId = "1";

		try {
			String urlString = String.format("%s?t=%s&brandId=%s&deviceTokenId=%s", domain + "/myPoint/brand/getBrandAppDeviceTokenCustomAttributeNo", "YOUR_ACCESS_TOKEN", brandId, deviceTokenId);
			HttpGet httpget = new HttpGet();
			httpget.setURI(new URI(urlString));
			DefaultHttpClient client = new DefaultHttpClient();
			HttpResponse response = client.execute(httpget);

			if (response.getStatusLine().getStatusCode() < 400) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				response.getEntity().writeTo(out);
				JSONObject obj = new JSONObject(out.toString());
				if (!obj.isNull("attributeNo")) {
					attributeNo = obj.getString("attributeNo");
				}
			}
		} catch (Exception e) {
			throw new RuntimeException("attributeNo download error");
		}
		return attributeNo;
	}
	
	/**
	 * クロスポイントの会員を退会する
	 */
	public static String withdrawMembership(String netShopId, int leaveReasonId, String leaveRemarks) {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/delMember?";
	
		String tenantCd = "7032";
		String shopCd = "9999";
		String apiPass = "YOUR_API_PASS";
		String delMember = "1";

		StringBuilder query = new StringBuilder();
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);
		query.append("&netShopMemberId=").append(netShopId);
		query.append("&delMember=").append(delMember);
		// Uri.encode leaves digits and a minus sign unchanged, so this value is identical in the
		// signed and sent queries.
		query.append("&leaveReasonId=").append(Uri.encode(String.valueOf(leaveReasonId)));
		query.append("&leaveRemarks=").append(leaveRemarks);
		String signing = md5(query.toString() + apiPass);
	
		StringBuilder query2 = new StringBuilder();
		
		query2.append("tenantCd=").append(tenantCd);
		query2.append("&shopCd=").append(shopCd);
		query2.append("&netShopMemberId=").append(netShopId);
		query2.append("&delMember=").append(delMember);
		query2.append("&leaveReasonId=").append(Uri.encode(String.valueOf(leaveReasonId)));
		try {
			// Unlike getAppId and insMember, spaces stay as + here. A null leaveRemarks becomes
			// the text null both here, through String.valueOf, and in the signed query, through
			// append.
			query2.append("&leaveRemarks=").append(URLEncoder.encode(String.valueOf(leaveRemarks),"Windows-31J"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		query2.append("&signing=").append(signing);
		Log.d("updMember query", query2.toString());
		
		return cpApiURL + query2.toString();
		
	}

	/**
	 * 来店ポイント（購入ポイント付与）
	 */
    public static String getGrantPointByDetailUrl(String memberId, String purchaseItemCd) {
        String cpApiURL = "https://s2api.point-service.jp/cpapi/getGrantPointByDetail?";

        String tenantCd = "7032";
        String shopCd = "9999";
        // The detail is one fixed line with zero amounts, zero price and tax, and quantity 1; only
        // the item code comes from the caller.
        String amountTotalInTax = "0";
        String amountTotalNoTax = "0";
        String detailNum = "1";
        String ItemCd1 = purchaseItemCd;
        String unitPrice1 = "0";
        String salesUnitPrice1 = "0";
        String salesNum1 = "1";
        String tax1 = "0";
        String apiPass = "YOUR_API_PASS";

        StringBuilder query = new StringBuilder();
        query.append("tenantCd=").append(tenantCd);
        query.append("&shopCd=").append(shopCd);
        query.append("&memberId=").append(memberId);
        query.append("&amountTotalInTax=").append(amountTotalInTax);
        query.append("&amountTotalNoTax=").append(amountTotalNoTax);
        query.append("&detailNum=").append(detailNum);
        query.append("&ItemCd1=").append(ItemCd1);
        query.append("&unitPrice1=").append(unitPrice1);
        query.append("&salesUnitPrice1=").append(salesUnitPrice1);
        query.append("&salesNum1=").append(salesNum1);
        query.append("&tax1=").append(tax1);

        // Every value in this URL is sent unencoded, so memberId and purchaseItemCd appear in the
        // sent query exactly as they were signed.
        String signing = md5(query.toString() + apiPass);
        StringBuilder query2 = new StringBuilder();
        query2.append("tenantCd=").append(tenantCd);
        query2.append("&shopCd=").append(shopCd);
        query2.append("&memberId=").append(memberId);
        query2.append("&amountTotalInTax=").append(amountTotalInTax);
        query2.append("&amountTotalNoTax=").append(amountTotalNoTax);
        query2.append("&detailNum=").append(detailNum);
        query2.append("&ItemCd1=").append(ItemCd1);
        query2.append("&unitPrice1=").append(unitPrice1);
        query2.append("&salesUnitPrice1=").append(salesUnitPrice1);
        query2.append("&salesNum1=").append(salesNum1);
        query2.append("&tax1=").append(tax1);
        query2.append("&signing=").append(signing);
        Log.d("来店ポイント（購入ポイント付与） updMember query", query2.toString());

        return cpApiURL + query2.toString();
    }

	/**
	 * 伝票番号取得
	 */
	public static String getSlipNoUrl() {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/getSlipNo?";

		String tenantCd = "7032";
		String shopCd = "9999";
		String apiPass = "YOUR_API_PASS";

		StringBuilder query = new StringBuilder();
		// Only tenantCd and shopCd are signed and sent.
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);

		String signing = md5(query.toString() + apiPass);
		StringBuilder query2 = new StringBuilder();
		query2.append("tenantCd=").append(tenantCd);
		query2.append("&shopCd=").append(shopCd);
		query2.append("&signing=").append(signing);
		Log.d("伝票番号取得 getSlipNo query", query2.toString());
		return cpApiURL + query2.toString();
	}

	/**
	 * 来店ポイント（購入ポイント付与）仮付与
	 */
	public static String updPurchasePointByDetailUrl(String memberId, String slipDate, String posNo,
													 String pointId, String baseGrantPoint, String specialGrantPoint,
													 String purchaseItemCd, String itemName, String slipNo) {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/updPurchasePointByDetail?";

		String tenantCd = "7032";
		String shopCd = "9999";
		String detailNum = "1";
		String itemCd1 = purchaseItemCd;
		// The caller's item code fills both ItemCd1 and JanCd1.
		String janCd1 = purchaseItemCd;
		String unitPrice1 = "0";
		String salesUnitPrice1 = "0";
		String salesNum1 = "1";
		String tax1 = "0";
		String apiPass = "YOUR_API_PASS";

		StringBuilder query = new StringBuilder();
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);
		query.append("&memberId=").append(memberId);
		query.append("&slipDate=").append(slipDate);
		query.append("&posNo=").append(posNo);
		query.append("&slipNo=").append(slipNo);
		query.append("&pointId=").append(pointId);
		query.append("&baseGrantPoint=").append(baseGrantPoint);
		query.append("&specialGrantPoint=").append(specialGrantPoint);
		query.append("&detailNum=").append(detailNum);
		// These keys start with a capital letter, unlike the other parameters; query2 must repeat
		// them exactly for the signature to cover the same text.
		query.append("&ItemCd1=").append(itemCd1);
		query.append("&JanCd1=").append(janCd1);
		query.append("&ItemName1=").append(itemName);
		query.append("&unitPrice1=").append(unitPrice1);
		query.append("&salesUnitPrice1=").append(salesUnitPrice1);
		query.append("&salesNum1=").append(salesNum1);
		query.append("&tax1=").append(tax1);

		String signing = md5(query.toString() + apiPass);
		StringBuilder query2 = new StringBuilder();
		query2.append("tenantCd=").append(tenantCd);
		query2.append("&shopCd=").append(shopCd);
		query2.append("&memberId=").append(memberId);
		query2.append("&slipDate=").append(slipDate);
		query2.append("&posNo=").append(posNo);
		query2.append("&slipNo=").append(slipNo);
		query2.append("&pointId=").append(pointId);
		query2.append("&baseGrantPoint=").append(baseGrantPoint);
		query2.append("&specialGrantPoint=").append(specialGrantPoint);
		query2.append("&detailNum=").append(detailNum);
		query2.append("&ItemCd1=").append(itemCd1);
		query2.append("&JanCd1=").append(janCd1);
		try {
			// Only ItemName1 is encoded, keeping + for spaces. A null itemName becomes the text
			// null here and in the signed query alike.
			query2.append("&ItemName1=").append(URLEncoder.encode(String.valueOf(itemName),"Windows-31J"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		query2.append("&unitPrice1=").append(unitPrice1);
		query2.append("&salesUnitPrice1=").append(salesUnitPrice1);
		query2.append("&salesNum1=").append(salesNum1);
		query2.append("&tax1=").append(tax1);
		query2.append("&signing=").append(signing);

		Log.d("来店ポイント（購入ポイント付与） updMember query", query2.toString());

		return cpApiURL + query2.toString();
	}

    /**
	 * 付与ポイント確定
	 */
	public static String fixGrantPointUrl(String memberId, String slipNo) {
		String cpApiURL = "https://s2api.point-service.jp/cpapi/fixGrantPoint?";

		String tenantCd = "7032";
		String shopCd = "9999";
		String apiPass = "YOUR_API_PASS";

		StringBuilder query = new StringBuilder();
		query.append("tenantCd=").append(tenantCd);
		query.append("&shopCd=").append(shopCd);
		query.append("&memberId=").append(memberId);
		query.append("&slipNo=").append(slipNo);
		// userCd is sent with no value, and the bare userCd= is also part of the signed text, so
		// it must stay in both builders.
		query.append("&userCd=");

		String signing = md5(query.toString() + apiPass);
		StringBuilder query2 = new StringBuilder();
		query2.append("tenantCd=").append(tenantCd);
		query2.append("&shopCd=").append(shopCd);
		query2.append("&memberId=").append(memberId);
		query2.append("&slipNo=").append(slipNo);
		query2.append("&userCd=");
		query2.append("&signing=").append(signing);

		Log.d("付与ポイント確定 fixGrantPoint query", query2.toString());

		return cpApiURL + query2.toString();
	}


	/**
	 * md5 ハッシュ生成
	 * @param s 文字列
	 * @return ハッシュ
	 */
	public static String md5(String s) {
		// Hashes the MS932 bytes of s and returns the digest as lowercase hex, two digits per
		// byte, 32 in all. If MD5 is unavailable, ret is returned as initialised.
		String ret = "";
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			try {
				digest.update(s.getBytes("MS932"));
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			byte[] messageDigest = digest.digest();
			StringBuilder hexString = new StringBuilder();
			for (byte aMessageDigest : messageDigest) {
				// 0xFF & widens the signed byte to 0..255. For example, byte -1 gives 255, written
				// ff, and byte 10 gives a, padded to 0a.
				String h = Integer.toHexString(0xFF & aMessageDigest);
				while (h.length() < 2)
					h = "0" + h;
				hexString.append(h);
			}
			ret = hexString.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return ret;
	}

	/**
	 * Steps through pull-parser events until the first start tag whose name equals searchTag, then
	 * returns that element's text. If the tag is absent, the element has child elements, or
	 * parsing fails, searchAnswer is returned unchanged.
	 */
	public static String searchXmlTag(String responseData , String searchTag){
		Log.d("parseXml","Start");
		String searchAnswer= "";
		XmlPullParser xmlPullParser = Xml.newPullParser();
		try {
			xmlPullParser.setInput(new StringReader(responseData));
		} catch (XmlPullParserException e) {
			Log.d("parseXml","Error");
		}
		try {
			int eventType = xmlPullParser.getEventType();
			while ( eventType != XmlPullParser.END_DOCUMENT  ) {

				if ( eventType == XmlPullParser.START_TAG){
					if(searchTag.equals(xmlPullParser.getName())){
						// nextText leaves the parser at the matching end tag, so the loop breaks
						// here instead of calling next.
						searchAnswer= xmlPullParser.nextText();
						Log.d("parseXml",searchAnswer);
						break;
					}
				}
				eventType = xmlPullParser.next();
			}

		} catch ( Exception e) {
			Log.d("parseXml","Error");
		}

		return searchAnswer;
	}
}
