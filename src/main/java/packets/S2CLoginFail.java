/*
 * Login failure reply with opcode 0. It marks the connection to close after sending and writes one
 * text chosen by state.
 */
package packets;

import loginserver.UserService;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CLoginFail extends GameServerPacket {

	private int state;
	private int unionId;
	private int sdk;

	private String desc;

	public S2CLoginFail(UserSession session, int state, int unionId, int sdk) {
		super(session);
		this.state = state;
		this.unionId = unionId;
		this.sdk = sdk;
		this.setSendClose(true);
	}

	@Override
	protected int getOp() {
		return 0;
	}

	@Override
	public void runImpl() {
		String remark = "";
		// States 1 to 3 and 5 send fixed texts. State 4 sends UserService.getUrl's address. Any
		// other state sends an empty string.
		switch (state) {
		case 1:
			remark = "服务器未开放!";
			break;
		case 2:
			remark = "服务器未开放!";
			break;
		case 3:
			remark = "服务器未开放!";
			break;
		case 4:
			remark = UserService.getUrl(unionId, sdk);
			break;
		case 5:
			remark = "帐号名密码错误!";
			break;
		default:
			break;
		}

		writeUTF(remark);
	}
}
