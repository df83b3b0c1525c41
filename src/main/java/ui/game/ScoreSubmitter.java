package ui.game;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import unnamed.ieiuoiujj;

/**
 * Submits the score to the score server on a background thread.
 */
public final class ScoreSubmitter implements Runnable {
	/** 0 = idle, 6 = success, 7 = server error, 8 = request failed. */
	public int status = 0;

	private Thread worker = null;
	private String requestPath;
	public boolean requesting = false;

	/**
	 * Builds the query and sends it on a new thread, so the caller never blocks. status resets to
	 * 0 at the start, which lets a poll tell this request apart from the last one.
	 */
	public final void submitScore(String type) {
		this.status = 0;
		StringBuffer buf;
		(buf = new StringBuffer(100)).append("submit.asp?gi=");
		buf.append(1);
		buf.append("&pn=");
		buf.append(Platform.getPlayerId());
		buf.append("&s=");
		// The name and score text are appended without URL encoding, so spaces or '&' in them
		// would break the query.
		buf.append(GameContext.player.getName());
		buf.append("&sn=");
		buf.append(GameContext.player.playerScore);
		buf.append("&gn=");
		buf.append(GameContext.player.playerStats[0]);
		buf.append("&an=");
		buf.append(GameContext.player.playerStats[1]);
		buf.append("&cn=");
		buf.append(GameContext.player.playerStats[2]);
		buf.append("&pt=");
		buf.append(control.Globals.platformId);
		buf.append("&gt=");
		buf.append(control.GameCanvas.getScoreText());
		buf.append("&rs=");
		buf.append(control.Globals.resultState);
		this.requestPath = buf.toString();
		this.worker = new Thread(this);
		this.worker.start();
	}

	public final void run() {
		this.requesting = false;
		HttpConnection conn = null;
		DataInputStream in = null;
		try {
			// netMode: 2 = through the 10.0.0.172 gateway proxy, 1 = direct
			if (control.Globals.netMode == 2) {
				conn = (HttpConnection) ieiuoiujj.open("http://10.0.0.172/" + this.requestPath, 1, true);
				this.requesting = true;
				conn.setRequestProperty("X-Online-Host", "www.scoreboard.example");
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestMethod("GET");
				String ct = conn.getHeaderField("Content-Type");
				// The gateway may answer with a WML page first; open the connection again
				if (ct.indexOf("wml") != -1) {
					conn.close();
					conn = null;
					conn = (HttpConnection) ieiuoiujj.open("http://10.0.0.172/" + this.requestPath, 1, true);
					conn.setRequestProperty("X-Online-Host", "www.scoreboard.example");
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestMethod("GET");
				}
			} else if (control.Globals.netMode == 1) {
				conn = (HttpConnection) ieiuoiujj.open("http://www.scoreboard.example/" + this.requestPath, 1, true);
				this.requesting = true;
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestMethod("GET");
				String ct = conn.getHeaderField("Content-Type");
				if (ct.indexOf("wml") != -1) {
					conn.close();
					conn = null;
					conn = (HttpConnection) ieiuoiujj.open("http://www.scoreboard.example/" + this.requestPath, 1, true);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestMethod("GET");
				}
			}
			if (conn != null) {
				in = conn.openDataInputStream();
				int ch;
				StringBuffer resp = new StringBuffer();
				while ((ch = in.read()) != -1) {
					resp.append((char) ch);
				}
				String respStr = resp.toString();
				// A reply of the form "OK<rank>" clears the pending flag and stores the rank.
				// "OK12" gives 12, while a bare "OK" fails to parse and sets status 8.
				if (respStr.startsWith("OK")) {
					control.Globals.scorePending = false;
					control.Globals.serverRank = Integer.parseInt(respStr.substring(2, respStr.length()));
					this.status = 6;
				} else {
					// Any reply that starts with neither "OK" nor "error" leaves status at 0.
					if (respStr.startsWith("error")) {
						this.status = 7;
					}
				}
				in.close();
			}
		} catch (Exception e) {
			this.status = 8;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
			if (conn != null) {
				try {
					conn.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}
}
