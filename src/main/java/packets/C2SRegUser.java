/*
 * Registration request whose fields are passed, with the remote address and session, to
 * ThridLoginService.reg.
 */
package packets;

import protocol.GameClientPacket;

import thrid.ThridLoginService;

public class C2SRegUser extends GameClientPacket {

	private String unionId, ua;
	private int version, sdk, regType;
	private String name, password;

	@Override
	protected void readImpl() throws Exception {
		this.unionId = readUTF();
		this.ua = readUTF();
		this.version = read();
		this.sdk = read();
		this.regType = read();
		// Name and password follow only when regType is 1. Otherwise both stay null when reg is
		// called.
		if (this.regType == 1) {
			this.name = readUTF();
			this.password = readUTF();
		}

	}

	@Override
	protected void runImpl() {
		try {
			ThridLoginService.reg(name, password, unionId, session.getChannel()
					.getRemoteAddress().toString(), ua, sdk, session);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
