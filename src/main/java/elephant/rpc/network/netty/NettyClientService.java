/*
 * Builds the client side of the Netty transport. start creates the event loop threads and a
 * Bootstrap whose pipeline compresses with gzip and encodes messages with the codec
 * RPCClient.codecType selects. connectToServer then opens one blocking connection per RPCSession,
 * links channel and session both ways and calls auth. Inbound messages go through the shared
 * NettyClientHandler back to this service's onMessageReceived. start must run before
 * connectToServer, because bootstrap is only assigned there.
 */
package elephant.rpc.network.netty;

import elephant.rpc.client.RPCClient;
import elephant.rpc.client.core.NetworkService;
import elephant.rpc.network.netty.codec.FastJsonMessageDecoder;
import elephant.rpc.network.netty.codec.FastJsonMessageEncoder;
import elephant.rpc.network.netty.codec.JDKSerialMessageDecoder;
import elephant.rpc.network.netty.codec.JDKSerialMessageEncoder;
import elephant.rpc.server.core.PerformMonitor;
import elephant.rpc.server.session.RPCSession;
import elephant.rpc.threadpool.RPCThreadFactory;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;
import io.netty.handler.codec.serialization.ClassResolvers;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network based on Netty framework.
 */
public class NettyClientService extends NetworkService {

    private static Logger logger = LoggerFactory.getLogger(NettyClientService.class);

    private Bootstrap bootstrap;
    private EventLoopGroup group;
    private ExecutorService groupExecutor;
    /**
     * Created once in the constructor and added to every channel's pipeline, which its Sharable
     * annotation allows.
     */
    private NettyClientHandler handler;

    private PerformMonitor performMonitor;

    public NettyClientService(RPCClient rpcClient) {
        super(rpcClient);
        performMonitor = rpcClient.getPerformMonitor();
        handler = new NettyClientHandler(this);
    }


    @Override
    public void init() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " init");
        }
    }

    @Override
    public void start() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " start");
        }

        // Sizes the event loop group and its backing pool alike, e.g. 4 processors give 5 threads
        // in each.
        int cpuNum = Runtime.getRuntime().availableProcessors();
        groupExecutor = Executors.newFixedThreadPool(cpuNum + 1, new RPCThreadFactory("RPCClientNioEventWorker", client.getContextClassLoader()));
        group = new NioEventLoopGroup(cpuNum + 1, groupExecutor);
        bootstrap = new Bootstrap();
        bootstrap.group(group)
                .channel(NioSocketChannel.class)
                .option(ChannelOption.SO_KEEPALIVE, true)
                .option(ChannelOption.TCP_NODELAY, true)
                .handler(new ChannelInitializer<SocketChannel>() {
                    @Override
                    public void initChannel(SocketChannel ch) throws Exception {
                        ChannelPipeline pipeline = ch.pipeline();
                        // Added first, so these gzip stages sit nearest the socket: outbound bytes
                        // leave the message encoder and are then compressed, and inbound bytes are
                        // decompressed before the message decoder sees them. The server pipeline
                        // uses the same gzip stages.
                        pipeline.addLast(ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
                        pipeline.addLast(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));

                        // The codec is read again for each new channel; a value other than "jdk"
                        // or "fastjson" leaves the pipeline with only the gzip stages and no
                        // handler.
                        if (RPCClient.codecType.equals("jdk")) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("codec type jdk");
                            }
                            // Resolves classes with the context class loader of the thread running
                            // initChannel, which is an event loop thread from groupExecutor.
                            ch.pipeline().addLast(new JDKSerialMessageEncoder(),
                                    new JDKSerialMessageDecoder(ClassResolvers.softCachingConcurrentResolver(Thread.currentThread().getContextClassLoader())),
                                    handler);
                        }

                        if (RPCClient.codecType.equals("fastjson")) {
                            if (logger.isDebugEnabled()) {
                                logger.debug("codec type fastjson");
                            }
                            ch.pipeline().addLast(new FastJsonMessageEncoder(NettyClientService.this.performMonitor),
                                    new FastJsonMessageDecoder(NettyClientService.this.performMonitor),
                                    handler);
                        }
                    }
                });
    }

    @Override
    public void stop() throws Exception {
        if (logger.isInfoEnabled()) {
            logger.info(getClass().getSimpleName() + " stop");
        }
        try {
            // shutdownGracefully returns at once, so the executor is told to stop taking new tasks
            // while the loops may still be draining.
            group.shutdownGracefully();
            groupExecutor.shutdown();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

    }


    @Override
    public void connectToServer(RPCSession session) {
        String host = session.remoteHost;
        int port = session.remotePort;
        try {
            if (logger.isWarnEnabled()) {
                logger.warn("connect to rpc server {}:{}", host, port);
            }
            // sync rethrows a connection failure, which sends control to the catch block below.
            Channel channel = bootstrap.connect(host, port).sync().channel();
            // Stores the session before auth sends anything, so the handler can find it when the
            // reply arrives.
            channel.attr(RPCSession.SESSION_KEY).set(session);

            session.channel = new NettyChannel(channel);
            auth(session);
        } catch (Exception e) {
            logger.warn("can not connect to server {}/{} msg:{}", host, port, e.getMessage());
        }

    }



}
