/*
 * Runs a text command from the client, e.g. "bag:3" becomes ["bag","3"] and uses class cmd.CmdBag.
 * Each Cmd is created once by reflection and kept in a static map shared by all packets. Every run
 * uses a clone that carries this session and uuid.
 */
package packets;

import cmd.Cmd;

import java.util.concurrent.ConcurrentHashMap;

import protocol.GameClientPacket;

public class C2SCmdParser extends GameClientPacket {
	private static ConcurrentHashMap<String, Cmd> cmdMap = new ConcurrentHashMap<String, Cmd>();

	String cmd;

	@Override
	protected void readImpl() throws Exception {
		cmd = readUTF();

	}

	@Override
	protected void runImpl() {
		String[] cmds = cmd.split(":");
		Cmd m = cmdMap.get(cmds[0]);
		if (m == null) {

			Class c;
			try {
				c = Class.forName("cmd." + this.cmdClass(cmds[0]));
				m = (Cmd) c.newInstance();
				cmdMap.put(cmds[0], m);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		if (m == null) {
			return;
		}
		Cmd cmd = m.clone();
		cmd.setSession(session);
		cmd.setUuid(uuid);
		try {
			cmd.run(cmds);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	// Builds the command class name: "Cmd" followed by the command with its first letter upper-cased
	private String cmdClass(String s) {

		char[] ch = s.toCharArray();

		// An empty command name makes this index throw. runImpl's catch prints the error, and no
		// command runs.
		ch[0] = Character.toUpperCase(ch[0]);
		return "Cmd" + String.valueOf(ch);

	}

}
