/*
 * Compares the client version rc with Config.nowVersion. It stores the update code and download
 * address on the session and replies with SCCheckRC.
 */
package packets;

import common.Config;

import java.util.Formatter;

import protocol.GameClientPacket;

public class CSCheckRC extends GameClientPacket {

	private int rc;
	private int sdk;
	private String unionId;
	private String ua;

	@Override
	protected void readImpl() throws Exception {
		this.sdk = read();
		this.rc = this.readShort();
		this.unionId = readUTF();
		this.ua = readUTF();

	}

	@Override
	protected void runImpl() {

		int update = 0;
		String url = null;
		// Versions are compared by tens. With nowVersion 123, rc 120 to 129 gives 0. Other values
		// give 3 below loginversion, else 2.
		if (Config.nowVersion / 10 != rc / 10) {
			if (rc < Config.loginversion) {
				update = 3;
			} else {
				update = 2;
			}

			url = getUrl(this.unionId, sdk);
		}

		session.update = update;
		session.url = url;
		new SCCheckRC(session, update, url).send();
	}

	private static String getUrl(String unionId, int sdk) {

		String url = Config.downloadurl;

		url = new Formatter().format(url, Config.nowVersion, sdk, 0).toString();
		return url;
	}

}
