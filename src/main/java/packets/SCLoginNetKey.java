/*
 * Writes a random int code with opcode 2. Before that, it stores rand(code) on the session as its
 * encryption marking.
 */
package packets;

import network.UserSession;

import org.apache.commons.lang.math.RandomUtils;

import protocol.GameServerPacket;

public class SCLoginNetKey extends GameServerPacket {

	public SCLoginNetKey(UserSession session) {
		super(session);

	}

	@Override
	protected int getOp() {
		return 2;
	}

	@Override
	public void runImpl() {
		int code = RandomUtils.nextInt();

		int key = rand(code);
		sess.setEncryptMarking(key);
		writeInt(code);
	}

	// One xorshift step seeded with the given value
	public static int rand(int i) {
		// Only one step runs, and y, z and w are fixed. So the result depends on the seed alone,
		// and equal seeds give equal keys.
		int x = i;
		int y = 42502087;
		int z = 579807591;
		int w = 73326509;
		int t = x ^ (x << 11);
		x = y;
		y = z;
		z = w;
		return w = (w ^ (w >> 19) ^ (t ^ (t >> 8)));

	}

}
