package ui.game;

import java.io.DataInputStream;

import javax.microedition.io.HttpConnection;

import javax.microedition.io.Connector;
import javax.microedition.midlet.MIDlet;

/**
 * Submits the score to the score server on a background thread.
 */
public final class ScoreSubmitter implements Runnable {
	/** 0 = idle, 6 = success, 7 = server error, 8 = request failed. */
	public int status = 0;

	private Thread worker = null;
	private String requestPath;
	public boolean requesting = false;
	/** The score server, host[:port], named by the MIDlet property Score-Server. */
	private final String host;

	public ScoreSubmitter(MIDlet midlet) {
		String named = midlet.getAppProperty("Score-Server");
		this.host = named != null ? named : "www.scoreboard.example";
	}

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
		buf.append(encode(Platform.getPlayerId()));
		buf.append("&s=");
		buf.append(encode(GameScene.player.getName()));
		buf.append("&sn=");
		buf.append(GameScene.player.coins);
		buf.append("&gn=");
		buf.append(GameScene.player.eggsSmashed[0]);
		buf.append("&an=");
		buf.append(GameScene.player.eggsSmashed[1]);
		buf.append("&cn=");
		buf.append(GameScene.player.eggsSmashed[2]);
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
				conn = (HttpConnection) Connector.open("http://10.0.0.172/" + this.requestPath, Connector.READ, true);
				this.requesting = true;
				conn.setRequestProperty("X-Online-Host", this.host);
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestMethod("GET");
				String ct = conn.getHeaderField("Content-Type");
				// The gateway may answer with a WML page first; open the connection again
				if (ct != null && ct.indexOf("wml") != -1) {
					conn.close();
					conn = null;
					conn = (HttpConnection) Connector.open("http://10.0.0.172/" + this.requestPath, Connector.READ, true);
					conn.setRequestProperty("X-Online-Host", this.host);
					conn.setRequestProperty("Content-Type", "application/octet-stream");
					conn.setRequestProperty("Connection", "Keep-Alive");
					conn.setRequestMethod("GET");
				}
			} else if (control.Globals.netMode == 1) {
				conn = (HttpConnection) Connector.open("http://" + this.host + "/" + this.requestPath, Connector.READ, true);
				this.requesting = true;
				conn.setRequestProperty("Content-Type", "application/octet-stream");
				conn.setRequestProperty("Connection", "Keep-Alive");
				conn.setRequestMethod("GET");
				String ct = conn.getHeaderField("Content-Type");
				if (ct != null && ct.indexOf("wml") != -1) {
					conn.close();
					conn = null;
					conn = (HttpConnection) Connector.open("http://" + this.host + "/" + this.requestPath, Connector.READ, true);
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
				// A reply of the form "OK<rank>" clears the pending flag and stores the rank;
				// "OK12" gives 12, and a bare "OK" keeps the last rank.
				if (respStr.startsWith("OK")) {
					control.Globals.scorePending = false;
					control.Globals.serverRank = respStr.length() > 2 ? Integer.parseInt(respStr.substring(2, respStr.length())) : control.Globals.serverRank;
					this.status = 6;
				} else {
					// "error" is the server's own failure; any other reply, such as a gateway
					// page, is a failed request.
					this.status = respStr.startsWith("error") ? 7 : 8;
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

	/** Percent-encodes a query value as UTF-8; letters and digits stay as they are. */
	private static String encode(String value) {
		StringBuffer out = new StringBuffer();
		try {
			byte[] bytes = value.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++) {
				int c = bytes[i] & 0xFF;
				if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
					out.append((char) c);
				} else {
					out.append('%').append("0123456789ABCDEF".charAt(c >> 4)).append("0123456789ABCDEF".charAt(c & 15));
				}
			}
		} catch (java.io.UnsupportedEncodingException e) {
			out.append(value);
		}
		return out.toString();
	}
}
