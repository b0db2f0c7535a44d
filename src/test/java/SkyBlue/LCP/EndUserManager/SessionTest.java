/*
 * Exercises Session directly, without a server. It checks expiry and the access token list after
 * insert, sign-out through DoLogout, and stopping the timeout counter thread.
 */
package SkyBlue.LCP.EndUserManager;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Session expiry, the token list and the counter thread, as sign-in and sign-out use them. */
public class SessionTest {
	@Test
	public void defaultSessionLastsItsTimeoutAndHoldsNoToken() throws Exception {
		// 60000 is passed as the constructor's timeout.
		Session session = new Session(60000);
		session.insert("u", "127.0.0.1", "localhost");
		Thread.sleep(300);
		assertFalse(session.isExpire("u"));
		assertTrue(session.getEDAccessTokenList("u").isEmpty());
	}

	@Test
	public void signingOutATimedOutSessionSucceeds() throws Exception {
		Session session = new Session(60000);
		// A fourth argument of 1 is given, and 20 ms pass before the sign-out.
		session.insert("u", "127.0.0.1", "localhost", 1);
		Thread.sleep(20);
		// exec returns true, and afterwards the user is no longer authenticated.
		assertTrue(new DoLogout(session, "u", "127.0.0.1", "localhost").exec());
		assertFalse(session.isAuth("u"));
	}

	@Test
	public void counterThreadStopsWhenInterrupted() throws Exception {
		Session session = new Session(60000);
		session.sessionTimeoutAutoCounter.interrupt();
		// Waits up to 5 seconds for the counter thread to end after the interrupt.
		session.sessionTimeoutAutoCounter.join(5000);
		assertFalse(session.sessionTimeoutAutoCounter.isAlive());
	}
}
