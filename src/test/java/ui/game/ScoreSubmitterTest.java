/*
 * Checks ScoreSubmitter against a ScoreServer on a free localhost port, which is started before
 * each test and stopped after it. JUnit builds a new test instance for each test, so every test
 * starts with no scores held. Each submit points the emulator's Score-Server property at that
 * server, puts the coins on the player and polls the submitter's status, which stays 0 until the
 * upload ends. The tests expect 6 for a ranked answer, 7 for an error answer and 8 when no server
 * answers.
 */
package ui.game;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;

import javax.microedition.midlet.MIDlet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

import control.Globals;
import elements.UnitState;
import scoreserver.ScoreServer;

/** Score upload through ScoreSubmitter to the stand-in score server on localhost. */
public class ScoreSubmitterTest {
	private final ScoreServer server = new ScoreServer();
	private String host;

	@Before
	public void setUp() throws Exception {
		host = "localhost:" + server.start(0);
		GameScene.player = new UnitState(1);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Uploads coins as the score with the MIDlet property Score-Server set to host; returns the status. */
	private int submit(int coins) throws Exception {
		// The proxy answers only getAppProperty("Score-Server"), with the host, and null to every
		// other call; it is installed before the MIDlet is built.
		MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] {MicroEmulator.class},
				(proxy, method, args) -> "getAppProperty".equals(method.getName()) && "Score-Server".equals(args[0]) ? host : null));
		MIDlet midlet = new MIDlet() {
			protected void startApp() {}
			protected void pauseApp() {}
			protected void destroyApp(boolean unconditional) {}
		};
		GameScene.player.coins = coins;
		ScoreSubmitter submitter = new ScoreSubmitter(midlet);
		submitter.submitScore(null);
		// Polls at most 100 times 50 ms, about 5 s; a status still 0 by then is returned as it is.
		for (int i = 0; i < 100 && submitter.status == 0; i++) {
			Thread.sleep(50);
		}
		return submitter.status;
	}

	@Test
	public void rankComesFromTheScoresUploadedBefore() throws Exception {
		assertEquals(6, submit(300));
		assertEquals(1, Globals.serverRank);
		assertEquals(6, submit(500));
		assertEquals(1, Globals.serverRank);
		// The held scores are now 300, 500 and 400, and only 500 is higher than 400, so the rank
		// is 1 + 1 = 2.
		assertEquals(6, submit(400));
		assertEquals(2, Globals.serverRank);
	}

	@Test
	public void errorAnswerGivesStatus7() throws Exception {
		// The server accepts only digits in a count, so a score of -1 should draw its error
		// answer.
		assertEquals(7, submit(-1));
	}

	@Test
	public void unreachableServerGivesStatus8() throws Exception {
		// The host still names the port that was just closed, so the connection fails.
		server.stop();
		assertEquals(8, submit(300));
	}
}
