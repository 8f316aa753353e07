/*
 * Starts the login server from main: the log thread, the online poller and the GM connection come
 * first, then three Netty listeners on one shared NIO factory and a Jetty server with two
 * servlets. The game port uses ServerPipelineFactory, the admin port length-prefixed frames, and
 * the HTTP port a handler that routes each request by its first path segment. Every port comes
 * from a settings key, read through Config.
 */
package loginserver;

import admin.AdminHandler;
import admin.IAdminHandler;
import admin.YDcheckServerHandler;
import admin.YiDongServerHandler;

import common.Config;
import common.utils.LoginLogs;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import network.AdminServerHandler;
import network.GmServer;
import network.ProtocolEncoder;
import network.ServerPipelineFactory;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.jboss.netty.bootstrap.ServerBootstrap;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.ChannelFactory;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.channel.socket.nio.NioServerSocketChannelFactory;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;
import org.jboss.netty.handler.codec.http.DefaultHttpResponse;
import org.jboss.netty.handler.codec.http.HttpHeaders;
import org.jboss.netty.handler.codec.http.HttpRequest;
import org.jboss.netty.handler.codec.http.HttpRequestDecoder;
import org.jboss.netty.handler.codec.http.HttpResponse;
import org.jboss.netty.handler.codec.http.HttpResponseEncoder;
import org.jboss.netty.handler.codec.http.HttpResponseStatus;
import org.jboss.netty.handler.codec.http.HttpVersion;

/**
 * The program's start: the game port, the admin port, the admin HTTP port, the GM port, the
 * online poller, the log thread, and Jetty with the two servlets.
 */
public class LoginServer {

	public static void main(String[] args) throws Exception {
		LoginLogs.startLogThread();
		new OnlineServer().start();
		GmServer.connect(port("gmPort"));

		// One factory, and so one boss pool and one worker pool, serves the game, admin and HTTP
		// listeners.
		ChannelFactory factory = new NioServerSocketChannelFactory(Executors.newCachedThreadPool(),
				Executors.newCachedThreadPool());

		ServerBootstrap game = new ServerBootstrap(factory);
		game.setPipelineFactory(new ServerPipelineFactory());
		game.bind(new InetSocketAddress(port("port")));

		// frames keep their 2-byte length: AdminServerHandler skips it
		ServerBootstrap admin = new ServerBootstrap(factory);
		// Max frame 512 bytes, a 2-byte length at offset 0, no adjustment and nothing stripped: a
		// length value of 10 yields a 12-byte frame with its header; a longer frame fails
		// decoding.
		admin.setPipelineFactory(() -> Channels.pipeline(new LengthFieldBasedFrameDecoder(512, 0, 2, 0, 0),
				new ProtocolEncoder(2, false), new AdminServerHandler()));
		admin.bind(new InetSocketAddress(port("adminPort")));

		ServerBootstrap http = new ServerBootstrap(factory);
		http.setPipelineFactory(() -> Channels.pipeline(new HttpRequestDecoder(), new HttpResponseEncoder(),
				new AdminHttpHandler()));
		http.bind(new InetSocketAddress(port("httpPort")));

		// Jetty maps the two servlets to exact paths, so /account/x reaches neither.
		org.eclipse.jetty.server.Server web = new org.eclipse.jetty.server.Server(port("webPort"));
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(AccountServlet.class, "/account");
		context.addServlet(AccountGetServlet.class, "/accountGet");
		web.setHandler(context);
		web.start();
		System.out.println("LoginServer started");
	}

	/**
	 * A missing key passes null to parseInt, which throws NumberFormatException and stops startup.
	 */
	private static int port(String key) {
		return Integer.parseInt(Config.getResKey(key));
	}

	/**
	 * Hands each request to the IAdminHandler named by the path's first segment, then answers it
	 * and closes.
	 */
	static class AdminHttpHandler extends SimpleChannelHandler {

		/**
		 * Filled once and never changed, so each handler instance serves every HTTP connection,
		 * possibly at the same time.
		 */
		private static final Map<String, IAdminHandler> handlers = new HashMap<String, IAdminHandler>();

		static {
			handlers.put("admin", new AdminHandler());
			handlers.put("yidong", new YiDongServerHandler());
			handlers.put("ydcheck", new YDcheckServerHandler());
		}

		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			HttpRequest request = (HttpRequest) e.getMessage();
			HttpResponse response = new DefaultHttpResponse(HttpVersion.HTTP_1_1, HttpResponseStatus.OK);
			response.setContent(ChannelBuffers.dynamicBuffer());
			// "/admin/run" splits into "", "admin", "run", so element 1 is the first segment; an
			// unknown segment gets an empty 200 reply.
			IAdminHandler handler = handlers.get(request.getUri().split("/")[1]);
			if (handler != null) {
				handler.exec(request, response);
			}
			// Set after the handler has written, so the length counts all of its content.
			HttpHeaders.setContentLength(response, response.getContent().readableBytes());
			// The channel closes once the reply is written, so each connection carries one
			// request.
			e.getChannel().write(response).addListener(ChannelFutureListener.CLOSE);
		}
	}
}
