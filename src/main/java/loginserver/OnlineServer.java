/*
 * A background thread polls each configured server for its online player count over HTTP every
 * five minutes and caches the result. run walks Config.servers and calls getOnline up to three
 * times per server. It writes each count into the static serverOnline map and into that Server's
 * online field. getServerOnline and setServerOnline read and overwrite the same cache from other
 * threads.
 */
package loginserver;

import common.Config;

import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OnlineServer extends Thread{

	long startTime;
	
	/**
	 * Duration of the last finished round; if a round throws before it is set, the previous
	 * round's value decides the sleep.
	 */
	long elapsed;
	
	/**
	 * Counts keyed by serverId, written by the polling thread while the static accessors read.
	 */
	private static Map<String,Integer> serverOnline = new ConcurrentHashMap<String,Integer>();
	@Override
	public void run() {
		while (true) {
			try {
				startTime = System.currentTimeMillis();
				for (Server s : Config.servers) {
					String ip = s.ip1;
					int online =0;
					// up to 3 attempts per server
					for(int i=0;i<3;i++){
						online = OnlineServer.getOnline(ip);
						// getOnline returns -1 on any failure, so 0 or more ends the retries;
						// after three failures -1 is stored.
						if(online > -1){
							break;
						}
					}
					serverOnline.put(s.serverId, online);
					s.online = online;
				}
				elapsed = System.currentTimeMillis() - startTime;
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				try {
					// Keeps rounds five minutes apart from start to start: a 20 s round sleeps
					// 280000 ms, and a round of five minutes or more sleeps a full five minutes.
					if (elapsed < 5 * 60 * 1000) {
						sleep(5 * 60 * 1000 - elapsed);
					} else {
						sleep(5 * 60 * 1000L);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	public static int getServerOnline(String serverId){
		// -1 means no count has been stored for that id.
		return serverOnline.get(serverId)==null?-1:serverOnline.get(serverId);
	}
	
	public static void setServerOnline(String serverId,int count){
		serverOnline.put(serverId, count);
		// Updates every Server entry with that id, not just the first.
		for (Server s : Config.servers) {
			if (s.serverId.equals(serverId)) {
				s.online = count;
			}
		}
	}
	
	public static int getOnline(String ip){
        HttpURLConnection conn = null;
        try {
            URL url = new URL(ip);
            conn = (HttpURLConnection)url.openConnection();
            conn.setConnectTimeout(5 * 1000);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The request body is a Java serialization stream built in memory: class name and
            // method name as UTF strings, one raw byte, then alternating Class and value objects.
            ByteArrayOutputStream oss = new ByteArrayOutputStream();
            ObjectOutputStream os = new ObjectOutputStream(oss);
            String className = "common.admin.GmService";
            os.writeUTF(className);
            String methodName = "runGmScript";
            os.writeUTF(methodName);
            Object[] o = new Object[3];
            o[0] = "gm";
            o[1] = "onlinecount";
            o[2] = "234";
            os.write(2);
            os.writeObject(long.class);
            os.writeObject(1234);
            os.writeObject(Object[].class);
            os.writeObject(o);
            os.flush();
            OutputStream outStrm = conn.getOutputStream();
            outStrm.write(oss.toByteArray());
            int online =-1;
            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
            	ObjectInputStream in = new ObjectInputStream(conn.getInputStream());
            	// A reply that is not an Integer, or any I/O or connect failure, lands in the
            	// catch and yields -1.
            	online = (Integer)in.readObject();
    		}
            return online;
        }catch (Exception ex) {
        	return -1;
		}finally{
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
	
}
