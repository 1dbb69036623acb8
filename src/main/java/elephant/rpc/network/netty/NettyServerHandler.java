/*
 * Bridges server-side Netty channel events to the server NetworkService. On connect it builds an
 * RPCSession with the channel and the peer's host and port, stores it on the channel attribute and
 * reports it as created. Later reads and the disconnect look up that same session object. One
 * instance serves every accepted channel, so all per-connection state lives in the channel
 * attribute.
 */
package elephant.rpc.network.netty;

import elephant.rpc.server.core.NetworkService;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.session.RPCSession;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import java.net.InetSocketAddress;

@ChannelHandler.Sharable
public class NettyServerHandler extends SimpleChannelInboundHandler<RPCMessage> {

    private NetworkService networkService;
    public NettyServerHandler(NetworkService networkService) {
        this.networkService = networkService;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        RPCSession session = new RPCSession();
        session.channel = new NettyChannel(ctx.channel());
        // The cast holds for the NioSocketChannel children that NettyServerService accepts.
        InetSocketAddress address = (InetSocketAddress)(ctx.channel().remoteAddress());
        session.remoteHost = address.getHostString();
        session.remotePort = address.getPort();
        ctx.channel().attr(RPCSession.SESSION_KEY).set(session);
        networkService.onSessionCreate(session);
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // Same object channelActive stored, so the service can match the disconnect to the session
        // it created.
        RPCSession session = ctx.channel().attr(RPCSession.SESSION_KEY).get();
        networkService.onSessionDisconnected(session);
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RPCMessage msg) throws Exception {
        RPCSession session = ctx.channel().attr(RPCSession.SESSION_KEY).get();
        networkService.onMessageReceived(session, msg);
    }

}
