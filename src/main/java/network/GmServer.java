package network;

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
				new Thread(new GmSockeHandler(client)).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	public static void main(String args[]) {
		new GmServer();
	}

	@Override
	public void run() {
		GmServer.whileAccept();
	}

}
