/*
 * Passes each decoded RPCMessage that arrives on a client connection to the client NetworkService,
 * together with the RPCSession stored on that channel's attribute. Connect and disconnect events
 * are only logged, and any pipeline exception is logged and closes the channel. A single instance
 * is shared by every client channel, so it keeps no per-channel state and finds the session
 * through the channel attribute.
 */
package elephant.rpc.network.netty;

import elephant.rpc.client.core.NetworkService;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.session.RPCSession;

import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * RPC client channel handler.
 */
@ChannelHandler.Sharable
public class NettyClientHandler extends SimpleChannelInboundHandler<RPCMessage> {

    private static final Logger logger = LoggerFactory.getLogger(NettyClientHandler.class);
    /**
     * Receives every inbound message; NettyClientService passes itself here when it builds this
     * handler.
     */
    private NetworkService networkService;

    public NettyClientHandler(NetworkService networkService) {
        this.networkService = networkService;
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) {
        if (logger.isDebugEnabled()) {
            logger.debug("RPCClientHandler channelActive");
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (logger.isDebugEnabled()) {
            logger.debug("channelInactive rpc session sessionDisconnected:{}", ctx.channel());
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        if (logger.isWarnEnabled()) {
            logger.warn("RPCClientHandler Unexpected exception from downstream.", cause);
        }
        ctx.close();
    }


    @Override
    protected void channelRead0(ChannelHandlerContext ctx, RPCMessage msg) throws Exception {
        // Gets the session that connectToServer stored on the channel before it sent any request.
        RPCSession session = ctx.channel().attr(RPCSession.SESSION_KEY).get();
        networkService.onMessageReceived(session, msg);
    }
}
