/*
 * Runs the server side of the Netty transport. start creates boss and worker event loops, builds a
 * ServerBootstrap whose child pipelines add gzip compression, a message codec chosen by
 * rpcServer.getCodecType() and the shared NettyServerHandler, then binds the configured port and
 * waits for the bind. Both codecs check incoming class names with acceptClass: the JDK decoder
 * receives it directly and the fastjson decoder through a ParserConfig. stop shuts both groups and
 * their executors down and tolerates being called before start.
 */
package elephant.rpc.network.netty;

import elephant.rpc.network.netty.codec.FastJsonMessageDecoder;
import elephant.rpc.network.netty.codec.FastJsonMessageEncoder;
import elephant.rpc.network.netty.codec.JDKSerialMessageDecoder;
import elephant.rpc.network.netty.codec.JDKSerialMessageEncoder;
import elephant.rpc.server.RPCServer;
import elephant.rpc.server.core.NetworkService;
import elephant.rpc.threadpool.RPCThreadFactory;

import com.alibaba.fastjson.parser.ParserConfig;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.compression.ZlibCodecFactory;
import io.netty.handler.codec.compression.ZlibWrapper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Network Service implementation based on the Netty io framework.
 */
public class NettyServerService extends NetworkService {

    private static Logger logger = LoggerFactory.getLogger(NettyServerService.class);


    private ServerBootstrap serverStrap; //服务启动器
    private EventLoopGroup bossGroup;   //线程池
    private EventLoopGroup workerGroup; //工作线程
    private ExecutorService bossExecutor;
    private ExecutorService workerExecutor;
    /**
     * One shared instance for all accepted connections; its Sharable annotation allows this.
     */
    private NettyServerHandler serverHandler = new NettyServerHandler(this);  //网络事件处理器



    public NettyServerService(RPCServer rpcServer) {
        super(rpcServer);
    }

    @Override
    public void init() throws Exception {
        if(logger.isInfoEnabled()) {
            logger.info(this.getClass().getSimpleName() + " init");
        }

    }

    @Override
    public void start() throws Exception {
        if(logger.isInfoEnabled()) {
            logger.info(this.getClass().getSimpleName() + " start");
        }

        // Boss and worker groups each get processors + 1 threads, e.g. 8 processors give 9 boss
        // and 9 worker threads.
        int cpuNum = Runtime.getRuntime().availableProcessors();
        bossExecutor = Executors.newFixedThreadPool(cpuNum + 1,
            new RPCThreadFactory("RPCBossNioWorker", rpcServer.getContextClassLoader()));
        bossGroup = new NioEventLoopGroup(cpuNum + 1, bossExecutor);
        workerExecutor = Executors.newFixedThreadPool(cpuNum + 1,
            new RPCThreadFactory("RPCWorkNioWorker", rpcServer.getContextClassLoader()));
        workerGroup = new NioEventLoopGroup(cpuNum + 1, workerExecutor);
        // the fastjson decoder creates only the classes acceptClass lets through
        ParserConfig parserConfig = new ParserConfig();
        parserConfig.addAutoTypeCheckHandler((typeName, expectClass, features) -> acceptClass(typeName));
        serverStrap = new ServerBootstrap();
        serverStrap.group(bossGroup, workerGroup).channel(NioServerSocketChannel.class)
            .option(ChannelOption.SO_BACKLOG, 100)
            .childHandler(new ChannelInitializer<SocketChannel>() {
                @Override
                public void initChannel(SocketChannel ch) throws Exception {
                    ChannelPipeline pipeline = ch.pipeline();
                    // Same gzip stages in the same order as the client, so both ends compress and
                    // decompress symmetrically.
                    pipeline.addLast(ZlibCodecFactory.newZlibEncoder(ZlibWrapper.GZIP));
                    pipeline.addLast(ZlibCodecFactory.newZlibDecoder(ZlibWrapper.GZIP));
                    // Read for each accepted channel; a value other than "jdk" or "fastjson"
                    // leaves only the gzip stages and no handler.
                    String codecType = rpcServer.getCodecType();
                    if("jdk".equals(codecType)) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("codec type jdk");
                        }
                        //JDKSerialCodec
                        pipeline.addLast(new JDKSerialMessageEncoder(),
                            new JDKSerialMessageDecoder(NettyServerService.this::acceptClass),
                            serverHandler);
                    }
                    if("fastjson".equals(codecType)) {
                        if(logger.isDebugEnabled()) {
                            logger.debug("codec type fastjson");
                        }
                        pipeline.addLast(new FastJsonMessageEncoder(NettyServerService.this.performMonitor),
                                new FastJsonMessageDecoder(NettyServerService.this.performMonitor, parserConfig),
                                serverHandler);
                    }
                }
            });
        // Blocks until the port is bound; a bind failure such as a port already in use is thrown
        // out of start.
        serverStrap.bind(rpcServer.getPort()).sync();

    }

    @Override
    public void stop() throws Exception {
        if(logger.isInfoEnabled()) {
            logger.info(this.getClass().getSimpleName() + " stop");
        }
        // The null checks let stop run before start; each group is shut down in its own try so a
        // failure in one still shuts down the other.
        if(bossGroup != null) {
            try {
                bossGroup.shutdownGracefully();
                bossExecutor.shutdown();
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
        if(workerGroup != null) {

            try {
                workerGroup.shutdownGracefully();
                workerExecutor.shutdown();
            } catch(Exception e) {
                logger.error(e.getMessage(), e);
            }
        }
    }
}
