/*
 * Handles an HTTP login request that carries userId and key as two "&"-separated key=value pairs
 * in the URI's third "/" segment, in either order, and passes them to OtherLogin.mlogin. The reply
 * body is the status written with DataOutputStream.writeUTF: "0" after the login call, or "1" when
 * the URI has fewer than three segments.
 */
package admin;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import loginserver.OtherLogin;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class YiDongServerHandler implements IAdminHandler {

	@Override
	public void exec(HttpRequest request, HttpResponse response) {
		// Only IOException is caught; a pair lacking "=" throws ArrayIndexOutOfBoundsException out
		// of exec.
		try {
			int result = 0;
			response.addHeader("Content-Type", "text/plain; charset=UTF8");
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bos);
			String uri = request.getUri();
			String userId = "";
			String key = "";


			String[] s = uri.split("/");
			if (s == null || s.length < 3) {
				result = 1;
			}
			
			String[] ss = result == 0 ? s[2].split("&") : null;
 
			if (result == 0) {
				if (ss[0].contains("userId")) {
					userId = ss[0].split("=")[1];
					key = ss[1].split("=")[1];
				} else {
					userId = ss[1].split("=")[1];
					key = ss[0].split("=")[1];
				}
			}else{
				result = 1;
			}

			if (result == 0) {
				OtherLogin.mlogin(userId,key,null);
			}
			
			dos.writeUTF(String.valueOf(result));
			// writeUTF writes straight into bos, so bos.size() already covers the two-byte length
			// plus the digit, which makes 3 bytes for "0".
			ChannelBuffer buf = ChannelBuffers.buffer(bos.size());
			buf.writeBytes(bos.toByteArray());
			dos.flush();
			
			response.setContent(buf);
            
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		
	}
}
