/*
 * Per-connection state: the channel, login id, XOR key, the expected inbound packet number and a
 * flag that lets the encoder send the first message unencrypted. write and writeAfterClose copy
 * bytes into a new buffer and push it down the pipeline, where ProtocolEncoder frames and encrypts
 * it.
 */
package network;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelFuture;
import org.jboss.netty.channel.ChannelFutureListener;
import org.jboss.netty.channel.Channels;

public class UserSession {
	private long sessionId;
	/**
	 * 0 until login; the handlers treat 0 as not logged in.
	 */
	private long loginId;
	private Channel channel;
	/**
	 * Key used by both codecs; while it is 0 every XOR leaves bytes unchanged.
	 */
	private int encryptMarking = 0;
	public boolean isFirstPacket = true;
	public int update;
	public String url;
	/** a game server's session on the admin port */
	public boolean isAdmin;

	public UserSession(long sessionId, Channel channel) {
		this.sessionId = sessionId;
		this.channel = channel;
		this.loginId = 0;
	}

	public long getLoginId() {
		return loginId;
	}

	public long getSessionId() {
		return sessionId;
	}

	public void setSessionId(long sessionId) {
		this.sessionId = sessionId;
	}

	public void setLoginId(long loginId) {
		this.loginId = loginId;
	}

	public Channel getChannel() {
		return channel;
	}

	public void setChannel(Channel channel) {
		this.channel = channel;
	}

	public void clean() {
		channel = null;
	}

	/**
	 * Does nothing once clean has cleared the channel; with isClose the channel closes after the
	 * write completes, as in writeAfterClose.
	 */
	public void write(byte[] buff, boolean isClose) {
		if (channel == null) {
			return;
		}
		ChannelBuffer buf = ChannelBuffers.buffer(buff.length);
		buf.writeBytes(buff);
		ChannelFuture future = Channels.write(channel, buf);
		if (isClose) {
			future.addListener(ChannelFutureListener.CLOSE);
		}
	}

	public void writeAfterClose(byte[] buff) {
		if (channel == null) {
			return;
		}
		ChannelBuffer buf = ChannelBuffers.buffer(buff.length);
		buf.writeBytes(buff);
		ChannelFuture future = Channels.write(channel, buf);
		future.addListener(ChannelFutureListener.CLOSE);
	}

	public int getEncryptMarking() {
		return encryptMarking;
	}

	public void setEncryptMarking(int encryptMarking) {
		this.encryptMarking = encryptMarking;
	}

	/**
	 * Next sequence number expected from the client; ServerHandler compares and increments it.
	 */
	private int packetId = 0;

	public void setPacketId(int packetId) {
		this.packetId = packetId;
	}

	public int getPacketId() {
		return packetId;
	}

	public void incPacketId() {
		packetId++;
	}
}
