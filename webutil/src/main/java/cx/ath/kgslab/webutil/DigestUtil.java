/*
 * Hashes a string with MD5 and returns the digest as Base64 text.
 */
package cx.ath.kgslab.webutil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

public class DigestUtil {

	public static String getDigest(String target) throws NoSuchAlgorithmException {
		MessageDigest digester;
		byte[] digest;
		digester = MessageDigest.getInstance("MD5");
		digest = digester.digest(target.getBytes());
		digest = Base64.encodeBase64(digest);
		// The 16-byte MD5 digest always becomes 24 Base64 characters.
		return new String(digest);
	}

}
