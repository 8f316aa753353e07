/*
 * Decrypts incoming bytes in place, then lets LengthFieldBasedFrameDecoder cut frames from them.
 * Each byte is XORed with the session key and with the previous ciphertext byte, and dindex marks
 * where decryption resumes so that bytes decrypted on an earlier call are not XORed twice.
 */
package network;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.handler.codec.frame.LengthFieldBasedFrameDecoder;

public class ProtocolDecoder extends LengthFieldBasedFrameDecoder {

	public ProtocolDecoder(int maxFrameLength, int lengthFieldOffset, int lengthFieldLength, int lengthAdjustment,
			int initialBytesToStrip) {
		super(maxFrameLength, lengthFieldOffset, lengthFieldLength, lengthAdjustment, initialBytesToStrip);
	}

	/**
	 * Offset in the cumulation buffer up to which bytes are already decrypted; 0 restarts the
	 * chain from the key.
	 */
	private int dindex = 0;

	/** the last cipher byte of the reads so far: a frame split across reads goes on from it */
	private int lastCipherByte;

	@Override
	protected Object decode(ChannelHandlerContext ctx, Channel channel, ChannelBuffer buffer) throws Exception {
		try {
			int channelId = channel.getId();
			UserSession session = SessionManager.getChannel(channelId);
			int key = session.getEncryptMarking();
			int index = buffer.writerIndex();
			int k = dindex == 0 ? key : lastCipherByte;
			int s = 0;
			// Example with key 5 and cipher bytes 0x10, 0x20 from a fresh start: 0x10^5^5 gives
			// 0x10, then 0x20^5^0x10 gives 0x35.
			for (int i = dindex; i < index; i++) {
				s = buffer.getByte(i);
				buffer.setByte(i, buffer.getByte(i) ^ key ^ k);
				k = s;
			}
			lastCipherByte = k;
			Object obj = super.decode(ctx, channel, buffer);
			if (obj == null) {
				dindex = buffer.readableBytes();
				return obj;
			} else {
				if (buffer.readable()) {
					dindex = index;
					return obj;
				} else {
					dindex = 0;
					return obj;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}
	}
}
