/*
 * Server list reply with opcode 1, sent through sendC, which closes the connection after sending.
 * After the key, it writes the server count for the union id. Then each server gets its id, name,
 * host, port, load level, line, this account's player count there, remark, new flag and recommend
 * flag.
 */
package packets;

import common.Config;

import java.util.List;
import java.util.Map;

import loginserver.LoginDAO;
import loginserver.OnlineServer;
import loginserver.Server;

import network.UserSession;

import protocol.GameServerPacket;

public class S2CServerList extends GameServerPacket {

	private String key;// 响应key
	private int unionId;
	private int loginId;

	private S2CServerList(int loginId, String key, int unionId) {
		super(loginId);
		this.key = key;
		this.unionId = unionId;
	}

	private S2CServerList(UserSession session, String key, int unionId) {
		super(session);
		this.key = key;
		this.unionId = unionId;
		this.loginId = (int) session.getLoginId();
	}

	@Override
	public void runImpl() {

		writeUTF(key);
		List<Server> l = Config.getServerList(unionId);
		Map<Integer, Integer> m = LoginDAO.getPlayerCount(loginId);
		write(l.size());// first anyway write the size

		for (Server s : l) {
			int serverId = Integer.parseInt(s.serverId);
			writeInt(serverId);

			writeUTF(s.name);

			writeUTF(s.ip.split(":")[0]);
			writeShort(Short.parseShort(s.ip.split(":")[1]));
			int online = OnlineServer.getServerOnline(s.serverId);
			// Load levels by online count: 0 to 200 gives 1, 201 to 600 gives 2, above 600 gives
			// 3. A negative count gives 0 if isNew is 0 and 4 if isNew is 1, and otherwise stays
			// 3.
			int isOnline = 3;
			if (online >= 0 && online <= 200) {
				isOnline = 1;
			} else if (online > 200 && online <= 600) {
				isOnline = 2;
			} else if (online > 600) {
				isOnline = 3;
			} else if (online < 0 && s.isNew == 0) {
				isOnline = 0;
			} else if (online < 0 && s.isNew == 1) {
				isOnline = 4;
			}
			write(isOnline);
			write(s.line);

			// An absent or non-positive player count is sent as 0.
			if (m.get(serverId) != null && m.get(serverId) > 0) {
				write(m.get(serverId));
			} else {
				write(0);
			}

			writeUTF(s.remark);
			write(s.isNew);
			write(s.isRecommend);
		}
	}

	@Override
	protected int getOp() {
		return 1;
	}

	public static void sendC(UserSession session, String key, int unionId) {
		S2CServerList send = new S2CServerList(session, key, unionId);
		send.setSendClose(true);
		send.send();
	}

}
