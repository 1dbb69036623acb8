/*
 * Adapts a Netty Channel to RPCChannel. Each write is flushed at once, connected means the channel
 * is active, and disconnect closes the channel.
 */
package elephant.rpc.network.netty;

import elephant.rpc.server.core.RPCChannel;

import io.netty.channel.Channel;

public class NettyChannel implements RPCChannel {

    private Channel channel;

    public NettyChannel(Channel channel) {
        this.channel = channel;
    }

    @Override
    public void write(Object message) {
        channel.writeAndFlush(message);
    }

    @Override
    public boolean isConnected() {
        return channel.isActive();
    }

    @Override
    public void disconnect() {
        channel.close();
    }

    @Override
    public String toString() {
        return channel.toString();
    }
}
