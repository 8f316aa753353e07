/*
 * Passes a client login to ThridLoginService.login with the remote address text, sdk and session.
 * Any failure is only printed.
 */
package packets;

import common.utils.StringUtils;

import protocol.GameClientPacket;

import thrid.ThridLoginService;

public class C2SLogin extends GameClientPacket {

	private String name;
	private String password;
	private String unionId;
	private String ua;
	private int v, sdk;

	@Override
	protected void readImpl() throws Exception {
		this.name = readUTF();
		this.password = readUTF();
		this.unionId = readUTF();
		this.ua = readUTF();
	}

	@Override
	protected void runImpl() {
		try {
			ThridLoginService.login(name, password, unionId, session
					.getChannel().getRemoteAddress().toString(), ua, sdk,
					session);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Joins each argument's string form, each followed by a tab, then encrypts the result. For
	 * example, (5, "a") becomes "5\ta\t" before encryption.
	 */
	public static String encKey(Object... objs) {
		StringBuilder sb = new StringBuilder();
		for (Object o : objs) {
			sb.append(o).append("\t");
		}

		return StringUtils.encrypt(sb.toString(), "ENCRYPTION_KEY");
	}

}
