package control;

/**
 * The score upload's settings and the score server's last answer (ui.game.ScoreSubmitter).
 */
public final class Globals {
	/** 1 = straight to the score server, 2 = through the operator's 10.0.0.172 WAP gateway. */
	public static int netMode = 1;
	/** Query field pt. */
	public static int platformId = 0;
	/** Query field rs. */
	public static int resultState = 0;
	/** Cleared once the server has taken the score. */
	public static boolean scorePending = false;
	/** The rank the server gave the last score taken. */
	public static int serverRank = 0;
}
