/*
 * Verifies a login over a raw socket. actionLogin decodes userId from MIME Base64 into a token,
 * and sendToPPServer sends that token in a little-endian packet. readStream collects the reply
 * until it holds the byte count stored in its first four bytes. The numeric user id from the
 * parsed reply becomes the uin, which maps to a local "_pp" account: a lookup miss creates and
 * inserts one, and a found account with state 0 is returned. Any exception ends in null.
 */
package thrid;

import common.utils.DateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Base64;

import loginserver.LoginBean;
import loginserver.LoginDAO;
import loginserver.UserService;

import network.UserSession;

public class PPassetLoginImpl extends AbsLoginImpl {
	
	private static String end = "_pp";
	
	@Override
	public LoginBean actionLogin(UserSession session, String userId,
			String password, String unionId, String ip, String ua, int sdk) {
		try {
			System.out.println(userId);
			// The MIME decoder ignores characters outside the Base64 alphabet, such as line
			// breaks, instead of throwing.
			byte[] uid = Base64.getMimeDecoder().decode(userId);
			if (uid == null || uid.length == 0) {
				return null;
			}
			RecvPSData rpsd = sendToPPServer(uid);
			// Only the numeric user id identifies the account. The user name in the reply is
			// printed but not stored.
			String uin = String.valueOf(rpsd.getUserid());
			LoginBean bean = LoginDAO.getLoginOtherBean(uin+(char)127+end, Integer.parseInt(unionId));
			if (bean == null) {
				
				password = UserService.newPassword();
				
				LoginBean loginBean = new LoginBean();
				loginBean.setCreateDate(DateUtils.now());
				loginBean.setLastLogin(DateUtils.now());
				loginBean.setName(uin+end);
				loginBean.putTruePassword(password);
				loginBean.setState(0);
				loginBean.setUnionId(Integer.parseInt(unionId));
				loginBean.setUa(ua);
				loginBean.setNameOther(uin+(char)127+end);
				loginBean.setPasswordOther(uin);
				LoginDAO.insertLoginBean(loginBean);
				
				if (LoginDAO.midName(loginBean.getId() + end, loginBean.getId()) > 0) {
					loginBean.setName(loginBean.getId() + end);
				}
				
				return loginBean;
			} else {
				if(bean == null || bean.getState() != 0) {
					return null;
				} else {
					return bean;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	public static RecvPSData sendToPPServer(byte[] b) {
		
		
		// The header adds 8 bytes, a 4-byte total length and a 4-byte command, so a 16-byte token
		// gives a 24-byte packet whose first int is 24.
		int length = b.length + 8;
		
		Socket client = null;
		try {
			InetAddress address = InetAddress.getByName("passport_i.25pp.com");
			client = new Socket(address, 8080);
			client.setReuseAddress(false);
			InputStream in = client.getInputStream();
			OutputStream out = client.getOutputStream();
			
			// little-endian packet: total length, command, payload
			ByteBuffer inbf = ByteBuffer.allocate(length);
			inbf.order(ByteOrder.LITTLE_ENDIAN);
			
			inbf.putInt(length);
			inbf.putInt(-1442840542);
			inbf.put(b);
			inbf.rewind();
			
			// array() returns the whole backing array, which the two ints and the token fill
			// exactly to length.
			out.write(inbf.array());
			out.flush();
			
			byte[] read = readStream(in);
			// Only a reply longer than MiniObjectSize is parsed. Its layout is three ints (length,
			// command and status), then a UTF-8 user name, then an 8-byte user id.
			if (read.length > RecvPSData.MiniObjectSize) {
				RecvPSData recvPSData = new RecvPSData();
				ByteBuffer otbf = ByteBuffer.wrap(read);
				otbf.order(ByteOrder.LITTLE_ENDIAN);
				recvPSData.setLen(otbf.getInt());
				recvPSData.setCommand(otbf.getInt());
				recvPSData.setStatus(otbf.getInt());
				
				// The name length is the reply's own length field minus MiniObjectSize, so the
				// user id is read from the bytes that follow it.
				byte[] busername = new byte[recvPSData.getLen()-RecvPSData.MiniObjectSize];
				otbf.get(busername, 0, recvPSData.getLen()-RecvPSData.MiniObjectSize);
				String username = new String(busername, "UTF-8");
				recvPSData.setUserid(otbf.getLong());
				recvPSData.setUsername(username);
				
				System.out.println("Recv from PP Server data length: " + recvPSData.getLen());
				System.out.println("Recv from PP Server data command: " + recvPSData.getCommand());
				System.out.println("Recv from PP Server data status: " + recvPSData.getStatus());
				System.out.println("Recv from PP Server data username: " + recvPSData.getUsername());
				System.out.println("Recv from PP Server data userid: " + recvPSData.getUserid());
				
				return recvPSData;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (client != null) {
					client.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Reads in blocks of up to 1024 bytes and stops at end of stream or once the collected size
	 * reaches the first little-endian int. A reply declaring 40 bytes that arrives as 30 then 10
	 * stops after the second read, and any extra bytes in that read are kept.
	 */
	public static byte[] readStream(InputStream inStream) throws Exception{
        ByteArrayOutputStream outSteam = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        // the reply may come in several reads: read until it holds the length it begins with
        while((len = inStream.read(buffer)) != -1){
            outSteam.write(buffer, 0, len);
            // Each check copies the whole buffer again to read the length from its first four
            // bytes.
            if(outSteam.size() >= 4 && outSteam.size() >= ByteBuffer.wrap(outSteam.toByteArray()).order(ByteOrder.LITTLE_ENDIAN).getInt()){
                break;
            }
        }
        outSteam.close();
        return outSteam.toByteArray();
    }
}
