package SkyBlue.LCP.Security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cipher's text travels in multicast, line protocols and the database. */
public class SkyBlueCipherTest {
	@Test
	public void decryptsWhatItEncryptsIntoSafePrintableText() {
		SkyBlueCipher cipher = new SkyBlueCipher();
		// Covers the ':' and ';' separators, '%', quotes, non-ASCII letters, a tab and the empty
		// string.
		for (String plain : new String[] { "skyblue:x:board one;", "guest_token", "%41 ~!\"\u00e9\u3042\t", "" }) {
			String secret = cipher.SkyBlueEncrypt(plain);
			// The text must be printable ASCII without ':' or ';', since those split the fields of
			// the announce and line protocols it travels in.
			assertTrue(secret, secret.matches("[!-~]*") && !secret.contains(":") && !secret.contains(";"));
			assertEquals(plain, cipher.SkyBlueDecrypt(secret));
		}
		// every ED_conn starts with this token
		assertEquals("jyetvbxolgq", cipher.SkyBlueEncrypt("guest_token"));
	}
}
