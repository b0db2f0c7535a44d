/*
 * Checks sign-in, sign-out and the session query on server instances with default settings,
 * through form posts to /doLogin.ins and /doLogout.ins and ETLog requests. Each test starts its
 * own instance and reads the guest's session state through /x/issession/guest in JSON or XML; the
 * @After hook stops the instances.
 */
package SkyBlue.LCP;

import static org.junit.Assert.assertTrue;

import java.util.Base64;

import org.junit.After;
import org.junit.Test;

/** Sign-in against enduser.db made from the shipped enduser.sql, and the session checks of ETLog. */
public class SignInTest {
	/**
	 * Runs after every test, even a failing one, and stops the instances that test started.
	 */
	@After
	public void stop() throws Exception {
		Lcp.stopAll();
	}

	@Test
	public void guestSignsInAndOutAndTheSessionFollows() throws Exception {
		Lcp lcp = new Lcp().start();
		// A freshly started instance has no guest session.
		assertTrue(lcp.etlog("/x/issession/guest/json").contains("{\"ETLog\":{\"issession\":\"false\"}}"));
		String login = lcp.signInGuest();
		assertTrue(login, login.contains("{\"ETLog\":{\"login\":{\"username\":\"guest\",\"yourIP\":\"127.0.0.1\"")
				&& login.contains("\"edAccessScope\":\"demoscope\",\"result\":\"true\"}}}"));
		assertTrue(lcp.etlog("/x/issession/guest/json").contains("\"issession\":\"true\""));
		assertTrue(lcp.etlog("/x/issession/guest/xml").contains("<issession value=\"true\" />"));
		// Signing out names the user, and afterwards the session query must report false again.
		String logout = lcp.post("/doLogout.ins", "mode=signout&username=guest");
		assertTrue(logout, logout.contains("{\"ETLog\":{\"logout\":{\"yourIP\":\"127.0.0.1\""));
		assertTrue(lcp.etlog("/x/issession/guest/json").contains("\"issession\":\"false\""));
	}

	@Test
	public void wrongPasswordFailsWithoutALiveSession() throws Exception {
		Lcp lcp = new Lcp().start();
		// A wrong password and an unknown user must both fail, and neither may leave a session
		// behind.
		assertTrue(lcp.post("/doLogin.ins", "mode=signin&username=guest&password=nope").contains("\"result\":\"false\""));
		assertTrue(lcp.post("/doLogin.ins", "mode=signin&username=nobody&password=guest").contains("\"result\":\"false\""));
		assertTrue(lcp.etlog("/x/issession/guest/json").contains("\"issession\":\"false\""));
		// a pair without a value, and a value holding '='
		assertTrue(lcp.post("/doLogin.ins", "mode=signin&username=guest&password=gu=est").contains("\"result\":\"false\""));
		// The trailing remember, which has no '=', must not break parsing, so this correct sign-in
		// still succeeds.
		assertTrue(lcp.post("/doLogin.ins", "mode=signin&username=guest&password=guest&remember").contains("\"result\":\"true\""));
	}

	@Test
	public void clientKeyFormDecodesTheCredentials() throws Exception {
		Lcp lcp = new Lcp().start();
		// clientkey "a": ('a' = 97) % 5 + 1 = 3 rounds of Base64
		String user = "guest", pass = "guest";
		// Each credential is encoded three times, matching the three rounds that clientkey a
		// gives.
		for (int i = 0; i < 3; i++) {
			user = Base64.getEncoder().encodeToString(user.getBytes());
			pass = Base64.getEncoder().encodeToString(pass.getBytes());
		}
		String login = lcp.post("/doLogin.ins", "mode=signin&username=" + user + "&password=" + pass + "&clientkey=a");
		assertTrue(login, login.contains("\"username\":\"guest\"") && login.contains("\"result\":\"true\""));
		assertTrue(lcp.etlog("/x/issession/guest/json").contains("\"issession\":\"true\""));
	}

	@Test
	public void sessionInstructionsNeedASignIn() throws Exception {
		Lcp lcp = new Lcp().start();
		// The device is known to the server, yet every session instruction must still answer
		// needAuth when nobody has signed in.
		lcp.console.println("ADDEDIP 127.0.0.78");
		for (String instruction : new String[] { "startlogging", "stoplogging", "getbsflogsize", "testgetstreamport" }) {
			String answer = lcp.etlog("/127.0.0.78/" + instruction);
			assertTrue(instruction + ": " + answer, answer.contains("{\"ETLog\":{\"logging\":{\"state\":\"needAuth\"},"
					+ "\"description\":\"Your instructions are blocked. You should to do login to the system before.\"}}"));
		}
		// An address that is not in IP form is rejected with its own message before any session
		// check.
		assertTrue(lcp.etlog("/not.an.ip/startlogging").contains("Your ED IP format is not correct."));
	}
}
