package ui.game;

/**
 * The handset platform's services. With no platform account on the device, it is never busy and
 * names no player.
 */
public final class Platform {
	/**
	 * Never busy, so callers never wait on the platform.
	 */
	public static boolean isBusy() {
		return false;
	}

	public static String getPlayerId() {
		return "";
	}
}
