/*
 * Opens the GM port and runs the accept loop on a background thread. A connection is kept only
 * when Config.isAdminIp accepts its address, and each kept socket gets its own GmSockeHandler
 * thread.
 */
package network;

import common.Config;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class GmServer implements Runnable {

	private static ServerSocket server;
	private static Socket client;

	public static void connect(int prot) {
		try {
			server = new ServerSocket(prot);
			new Thread(new GmServer()).start();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	public static void whileAccept() {
		while (true) {
			try {
				client = server.accept();
				if (!Config.isAdminIp(client.getInetAddress().getHostAddress())) {
					client.close();
					continue;
				}
				// the handler reads the stream header in its own thread, not in the accepting one
				Socket c = client;
				// The socket is copied to a local because the lambda needs an effectively final
				// value and the shared static field is replaced on the next accept.
				new Thread(() -> new GmSockeHandler(c).run()).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String args[]) {
		connect(Integer.parseInt(Config.getResKey("gmPort")));
	}

	@Override
	public void run() {
		GmServer.whileAccept();
	}

}
