/*
 * Writes the frame length into the message's first two bytes and XORs every byte, length included,
 * with the session key. super.encode is not called, so nothing is prepended, and the first message
 * a session encodes goes out in plain form.
 */
package network;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.LengthFieldPrepender;

public class ProtocolEncoder extends LengthFieldPrepender {

	public ProtocolEncoder(int lengthFieldLength, boolean lengthIncludesLengthFieldLength) {
		super(lengthFieldLength, lengthIncludesLengthFieldLength);
	}

	@Override
	protected Object encode(ChannelHandlerContext ctx, Channel channel, Object msg) throws Exception {
		try {
			int channelId = channel.getId();
			UserSession session = SessionManager.getChannel(channelId);
			ChannelBuffer buffer = (ChannelBuffer) msg;
			// The buffer must already reserve two leading bytes; a 10-byte buffer gets 8 as its
			// length, the body only, which matches the decoder's settings.
			int len = buffer.writerIndex() - 2;
			
			buffer.setShort(0, len);
			int index = buffer.writerIndex();
			int key = session.getEncryptMarking();
			for (int i = 0; i < index; i++) {
				buffer.setByte(i, buffer.getByte(i) ^ key);
			}
			// the first packet is sent unencrypted: XOR again to undo
			if (session.isFirstPacket) {
				for (int i = 0; i < index; i++) {
					buffer.setByte(i, buffer.getByte(i) ^ key);
				}
				session.isFirstPacket = false;
				return buffer;
			} else {
				return buffer;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

}
