/*
 * Holds the parts of a server and starts them in order. The thread pool comes up before the
 * network, so requests arriving once the port is open have workers. stop closes the network first,
 * so no new request reaches a stopped pool. The network service reads the port, codec, class
 * loader, managers and monitor through the getters.
 */
package elephant.rpc.server;

import elephant.rpc.network.netty.NettyServerService;
import elephant.rpc.server.core.PerformMonitor;
import elephant.rpc.server.service.RPCServiceManager;
import elephant.rpc.server.session.RPCSessionManager;
import elephant.rpc.threadpool.ThreadPoolManager;

/**
 * Serves the services registered in its RPCServiceManager on a TCP port; publish goes through its
 * RPCSessionManager. codecType is "jdk" or "fastjson" and must match the clients'.
 */
public class RPCServer {

    private int port;

    private String codecType;

    /**
     * Captured from the thread that builds the server; the thread pool is given this loader, and
     * the network service looks up classes with it.
     */
    private ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

    private RPCServiceManager serviceManager = new RPCServiceManager();

    private RPCSessionManager sessionManager = new RPCSessionManager();

    private ThreadPoolManager threadPoolManager = new ThreadPoolManager(contextClassLoader);

    private PerformMonitor performMonitor = new PerformMonitor();

    /**
     * Declared after the fields its constructor reads through the server, such as performMonitor,
     * since field initializers run in textual order.
     */
    private NettyServerService networkService = new NettyServerService(this);

    public RPCServer(int port, String codecType) {
        this.port = port;
        this.codecType = codecType;
    }

    public void start() throws Exception {
        threadPoolManager.init();
        threadPoolManager.start();
        networkService.init();
        networkService.start();
    }

    public void stop() throws Exception {
        networkService.stop();
        threadPoolManager.stop();
    }

    public int getPort() {
        return port;
    }

    public String getCodecType() {
        return codecType;
    }

    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    }

    public RPCServiceManager getServiceManager() {
        return serviceManager;
    }

    public RPCSessionManager getSessionManager() {
        return sessionManager;
    }

    public ThreadPoolManager getThreadPoolManager() {
        return threadPoolManager;
    }

    public PerformMonitor getPerformMonitor() {
        return performMonitor;
    }
}
