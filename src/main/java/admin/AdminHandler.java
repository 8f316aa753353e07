/*
 * Handles an admin HTTP request whose URI contains "online" by reading a server id and a player
 * count from the URI and passing them to OnlineServer.setServerOnline.
 */
package admin;

import loginserver.OnlineServer;

import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpResponse;

public class AdminHandler implements IAdminHandler {

	@Override
	public void exec(HttpRequest request, HttpResponse response) {
		String uri = request.getUri();
		System.out.println(uri);
		if( request.getUri().indexOf("online") !=-1){
			// For "/admin/x&s1&25" the third "/" segment is "x&s1&25", which gives serverId "s1"
			// and count 25; a missing field throws ArrayIndexOutOfBoundsException, and a
			// non-numeric count throws NumberFormatException.
			String serverId = uri.split("/")[2].split("&")[1];
			int count = Integer.parseInt(uri.split("/")[2].split("&")[2]);
			System.out.println("online="+serverId+":"+count);
			OnlineServer.setServerOnline(serverId,count);
		}
	}

}
