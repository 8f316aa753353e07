/*
 * Standalone client that connects to the configured admin host on port 30003 and sends one frame:
 * a two-byte big-endian length followed by the single byte 11.
 */
package admin;

import common.Config;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.Socket;

public class Test {
	public static void main(String[] args) {
		try {
			Socket client =  new Socket(Config.getResKey("adminHost"), 30003);
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream os = new DataOutputStream(bos);
			os.writeShort(0);
			os.writeByte(11);
			bos.flush();
			byte[] b = bos.toByteArray();
			// The zero short written first is overwritten with the body length, not counting the
			// two length bytes; here the array is 3 bytes, so the prefix becomes 0x00 0x01.
			b[0] = (byte)((b.length - 2) >>> 8 & 0xFF);
	        b[1] = (byte)((b.length - 2) >>> 0 & 0xFF);
	        
			OutputStream ops = client.getOutputStream();

			ops.write(b);
			ops.flush();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
