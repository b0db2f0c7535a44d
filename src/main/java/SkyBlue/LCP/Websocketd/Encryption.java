/*
 * Hashes a string's bytes, in the platform default charset, with the named digest and renders a
 * digest as lowercase hex. Each byte becomes two digits, so byte -1 gives "ff".
 */
package SkyBlue.LCP.Websocketd;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

// Message digest of the WebSocket handshake key
public class Encryption {
	private MessageDigest messageDigest;

	public Encryption(String algorithm) {
		try {
			messageDigest = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
	}

	public byte[] toHashValue(String field) {
		return messageDigest.digest(field.getBytes());
	}

	public String toEncryptedString(byte[] digest) {
		String hex = "";
		for (byte b : digest) {
			hex += String.format("%02x", b);
		}
		return hex;
	}
}
