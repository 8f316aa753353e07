/*
 * Version check reply with opcode 6. It writes the result code and, only for code 3, a UI form
 * string.
 */
package packets;

import common.Config;

import network.UserSession;

import protocol.GameServerPacket;

public class SCCheckRC extends GameServerPacket {

	int rs;
	String msg;

	public SCCheckRC(UserSession session, int result, String msg) {
		super(session);
		this.rs = result;
		this.msg = msg;

	}

	@Override
	protected int getOp() {
		return 6;
	}

	@Override
	public void runImpl() {
		write(rs);
		StringBuilder sb = new StringBuilder();
		switch (rs) {
		// Code 3 builds a form showing the current version. Its single button's cmd is "b:"
		// followed by msg, the download address. Other codes send the code alone.
		case 3:
			sb.append("<form nm='update' w ='80%' h='60%' bt='-1'>");

			sb.append("<tb bt='0'>");

			sb.append("<tr><td>有新版本更新,版本:").append(Config.nowVersion)
					.append("</td></tr>");
			sb.append("<tr><td><a pl='min' type='but' cmd='b:").append(msg)
					.append("'>确定(下载)</a>");
			sb.append("</td></tr>");
			sb.append("</tb>");

			sb.append("</form>");
			writeUTF(sb.toString());
			break;

		default:
			break;
		}

	}
}
