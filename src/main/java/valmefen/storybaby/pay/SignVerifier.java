/*
 * Parses an Alipay pay result string and verifies its RSA signature. checkSign cuts the
 * result={...} part out of content and splits it into the signed text and the quoted sign value.
 * It then verifies sign over the UTF-8 bytes of the signed text, using the embedded public key.
 */
package valmefen.storybaby.pay;

import org.apache.commons.codec.binary.Base64;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks the signature of an Alipay pay result, which reads
 * resultStatus={..};memo={..};result={..&sign_type="RSA"&sign=".."}: the text of result before
 * &sign_type= must be signed (SHA1withRSA) with Alipay's key.
 */
public class SignVerifier {
	private static final int RESULT_INVALID_PARAM = 0;
	private static final int RESULT_CHECK_SIGN_FAILED = 1;
	private static final int RESULT_CHECK_SIGN_SUCCEED = 2;

	/**
	 * Alipay's public key (X.509, Base64). The billing stand-in in stubs/ signs with its pair.
	 */
	private static final String ALIPAY_PUBLIC_KEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDd/X4iEsJbCP1an5BqhhMQz+4i8DuyEud2t+GN3SBMwTUMYvETPwDk9BUHBOUYByXRadzBNkhYRUOup3x2BE7PE/Keurq9SBODUQUlchF1J0lHkAlCXnC2MCdybvJEoQf1w2VQ+iIeb4lO9zqjaE4LExYe0nzcgETBYJSMgcO5gQIDAQAB";

	private final String content;

	public SignVerifier(String content) {
		this.content = content;
	}

	/**
	 * Returns 1 when the signature does not match, 2 when it does, 0 when the result has no signed
	 * part (an unpaid result={} for example).
	 */
	public int checkSign() {
		String signed, sign;
		try {
			// For result={a=1&sign_type="RSA"&sign="xyz"}, result is
			// a=1&sign_type="RSA"&sign="xyz", signed is a=1 and sign is xyz. For result={}, the
			// search for &sign_type= returns -1, substring throws, and 0 is returned.
			String result = content.substring(content.indexOf("result={") + "result={".length(),
					content.lastIndexOf('}'));
			signed = result.substring(0, result.indexOf("&sign_type="));
			int start = result.indexOf("&sign=\"") + "&sign=\"".length();
			sign = result.substring(start, result.indexOf('"', start));
		} catch (Exception e) {
			return RESULT_INVALID_PARAM;
		}
		// A signature that cannot be read fails like a wrong one.
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decodeBase64(ALIPAY_PUBLIC_KEY))));
			signature.update(signed.getBytes("UTF-8"));
			return signature.verify(Base64.decodeBase64(sign)) ? RESULT_CHECK_SIGN_SUCCEED
					: RESULT_CHECK_SIGN_FAILED;
		} catch (Exception e) {
			return RESULT_CHECK_SIGN_FAILED;
		}
	}
}
