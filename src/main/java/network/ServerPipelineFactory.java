/*
 * Builds each client channel's pipeline: an ordered thread pool takes events off the I/O threads,
 * bytes are decrypted and framed, replies are length-stamped and encrypted, and 300 seconds
 * without input raises a read timeout that ServerHandler answers by closing. The timer and
 * executor are shared by all channels; the stateful decoder is new for each.
 */
package network;

import org.jboss.netty.channel.ChannelPipeline;
import org.jboss.netty.channel.ChannelPipelineFactory;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.handler.execution.ExecutionHandler;
import org.jboss.netty.handler.execution.OrderedMemoryAwareThreadPoolExecutor;
import org.jboss.netty.handler.timeout.ReadTimeoutHandler;
import org.jboss.netty.util.HashedWheelTimer;

public class ServerPipelineFactory implements ChannelPipelineFactory {

	static HashedWheelTimer hashedWheelTimer = new HashedWheelTimer();

	/**
	 * 16 threads; the two zeros turn off the per-channel and total memory limits, and events of
	 * one channel keep their order.
	 */
	public static OrderedMemoryAwareThreadPoolExecutor executor = new OrderedMemoryAwareThreadPoolExecutor(16, 0, 0);

	private static final ExecutionHandler executionHandler = new ExecutionHandler(executor);

	@Override
	public ChannelPipeline getPipeline() throws Exception {
		ChannelPipeline pipeline = Channels.pipeline();
		pipeline.addLast("executor", executionHandler);
		// Frames of up to 512 bytes with a 2-byte length at offset 0 that counts the body only;
		// those 2 bytes are stripped before ServerHandler.
		pipeline.addLast("decoder", new ProtocolDecoder(512, 0, 2, 0, 2));
		pipeline.addLast("encoder", new ProtocolEncoder(2, false));
		pipeline.addLast("timeout", new ReadTimeoutHandler(hashedWheelTimer, 300));
		pipeline.addLast("handler", new ServerHandler());
		return pipeline;
	}
}
