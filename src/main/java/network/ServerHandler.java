/*
 * Netty handler for game clients. On connect it registers a fresh UserSession under the channel id
 * and sends SCLoginNetKey. Each frame must start with a one-byte sequence number equal to the
 * session's counter before it goes to GameProtocolHandler. Close or error drops the session from
 * SessionManager.
 */
package network;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.ChannelStateEvent;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelHandler;
import org.jboss.netty.handler.timeout.ReadTimeoutException;

import packets.SCLoginNetKey;

import protocol.GameProtocolHandler;

public class ServerHandler extends SimpleChannelHandler {

	@Override
	public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
		try {
			int channelId = e.getChannel().getId();
			UserSession us = SessionManager.getChannel(channelId);
			// Bound only for this packet so handlers below can use SessionManager.get(); unbound
			// in finally since pool threads serve other channels.
			SessionManager.set(us);
			ChannelBuffer buffer = (ChannelBuffer) e.getMessage();
			ByteArrayInputStream bis = new ByteArrayInputStream(buffer.array());
			DataInputStream dis = new DataInputStream(bis);
			// The counter starts at 0 and rises by one per frame, so the first frame must carry 0,
			// the next 1; a mismatch closes the channel.
			byte packetId = (byte) dis.read();

			if (us.getPacketId() != packetId) {
				System.out.println("packet id is worng " + packetId + ":" + us.getPacketId());
				us.incPacketId();
				ctx.getChannel().close();
				return;
			}
			us.incPacketId();
			GameProtocolHandler.handlePacket(us, dis);
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			SessionManager.remove();
		}
	}

	@Override
	public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
		if (e.getCause() instanceof ReadTimeoutException) {
			System.out.println("ServerHandlerReadTimeoutException close");
		}
		System.out.println("exceptionCaught close............");
		cleanUserSession(ctx);
		e.getChannel().close();
	}

	@Override
	public void channelConnected(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		int channelId = e.getChannel().getId();
		UserSession session = SessionManager.getChannel(channelId);
		if (session != null) {
			SessionManager.removeChannel(channelId);
			SessionManager.removeSession(session.getLoginId());
		}
		// 生成新的session
		session = new UserSession(SessionManager.sessionId.get(), ctx.getChannel());
		session.setPacketId(0);
		SessionManager.putChannel(channelId, session);
		// Sent after putChannel because ProtocolEncoder looks the session up by channel id; as the
		// session's first encoded message it leaves unencrypted.
		new SCLoginNetKey(session).send();
	}

	@Override
	public void channelClosed(ChannelHandlerContext ctx, ChannelStateEvent e) throws Exception {
		cleanUserSession(ctx);
	}

	private void cleanUserSession(ChannelHandlerContext ctx) {
		try {
			int channelId = ctx.getChannel().getId();
			UserSession session = SessionManager.getChannel(channelId);
			if (session == null) {
				return;
			}
			// Login id 0 means no login, so no login-keyed entry exists.
			if (session.getLoginId() > 0) {
				SessionManager.removeSession(session.getLoginId());
			}
			SessionManager.removeChannel(channelId);
			// Clearing the channel makes later writes to this session do nothing.
			session.clean();
			ctx.setAttachment(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
