package com.alipay.android.app.sdk;

import android.app.Activity;
import android.os.Handler;

import org.apache.commons.codec.binary.Base64;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

/**
 * Stand-in for the Alipay mobile payment SDK's pay call (AliPay.pay, run off the UI thread, which
 * answers resultStatus={..};memo={..};result={..}). No payment is ever made: a pay answers unpaid,
 * resultStatus 6001 (cancelled by the user) with an empty result, unless a test has called
 * {@link #setPaid}; then it first sends the payment service's notice that the order was paid
 * (POST out_trade_no and trade_status=TRADE_SUCCESS to the order's notify_url, the merchant's
 * server), and answers 9000 with the order signed (SHA1withRSA) by the key whose public half the
 * app's SignVerifier holds. Unpaid, it sends nothing.
 */
public class AliPay {
	private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgSOQiVFLR45ueSPideC/YewlWtJAmSZ5tFfC4PW03s11B2iVVaBNUxn7SG/SOD7XFhI1NgDMjVx4KL1YKaUQ38gjQZWJj9R2z41mr5IW5MAFYBeUVSaIOaSVHWabXKbB7Gk4yShQ/CPDTW0Sw5fyB34MkUgQdaWRm8ZwKdGAOYixSnNg3sDHfOZIBZDpRIWawxzKeMiUrIkSR8piWMmWq79oxUJvWLTfbuGcfXGw53jYdMOQEF2lGzB2B/k6ke5yTqWK0phKrEzX/Ty98LxY0n1ae20yvU6OpSk1iE+fWFOBSm4aWAXeCuE/eElFZiErhDo4YZ2rUL1jDLJdnGv/KiaJeQC8rlhDUrF15kIj4nBKLR1uqRnhsDFvmoTw6r7/MSRDl+dEQqIPmHPuxAfKsV6YWT581KDOBxVlCWWErLtGJ3z8nLb7xDeWDWN+vddWuueRpSB9wmXDSka0HvxEsR1BpegMOCGCnlN6+uGYiERZ0DIzLqOF6jDTDD7eCjVRsNtn0lHGHEJr8BN/klxJ4YDOHclYvLCTPMt4e2CbD4WqFamQ8lNYnK2OY1yVhDyR/bzHDK/UqT+TnlvAeKkrEBTa5/4dHNwOmrpXQkAg15sgoI0VsyfPG2OOTmbOnijKVtoH6SlLrUuxgCp3oBRL4U4H+plrN5WODxDurdfuUWWBVuXCAFMc3YMi1JRf0xwj1+G0KyzpJ5IEX3OKOXY9sJCpSkfTjgFba0RR13Rd3to8Sqkbhi2kdM9WfUrpk8lGTTrvN+YMfj5vN+WqK6W7Dm6WsMuJ+c7xJO98Vs=";

	private static boolean paid = false;

	/** Test hook: whether the following pays answer paid. */
	public static void setPaid(boolean isPaid) {
		paid = isPaid;
	}

	/**
	 * The activity and handler are not kept and no screen is shown; the real SDK opens its own
	 * payment screens over the activity before answering.
	 */
	public AliPay(Activity activity, Handler handler) {
	}

	public String pay(String orderInfo) {
		if (!paid) {
			return "resultStatus={6001};memo={操作已经取消。};result={}";
		}
		// The order's own sign and sign_type make way for the payer's.
		int cut = orderInfo.indexOf("&sign");
		String content = (cut < 0 ? orderInfo : orderInfo.substring(0, cut)) + "&success=\"true\"";
		try {
			HttpURLConnection notice = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			notice.setDoOutput(true);
			try (OutputStream out = notice.getOutputStream()) {
				out.write(("out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8")
						+ "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
			}
			notice.getInputStream().close();
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.decodeBase64(PRIVATE_KEY))));
			signature.update(content.getBytes("UTF-8"));
			String sign = Base64.encodeBase64String(signature.sign());
			return "resultStatus={9000};memo={};result={" + content + "&sign_type=\"RSA\"&sign=\"" + sign
					+ "\"}";
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The value of name="..." in the order. */
	private static String field(String orderInfo, String name) {
		int start = orderInfo.indexOf(name + "=\"") + name.length() + 2;
		return orderInfo.substring(start, orderInfo.indexOf('"', start));
	}
}
