package elephant.rpc.client;

import elephant.rpc.client.core.NetworkService;
import elephant.rpc.network.netty.NettyClientService;
import elephant.rpc.server.core.PerformMonitor;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.service.BizException;
import elephant.rpc.server.service.RPCServiceManager;
import elephant.rpc.server.session.RPCSession;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

/**
 * Connects sessions to RPC servers and calls their services through Java interfaces. codecType is
 * "jdk" or "fastjson", shared by every client in the JVM, and must match the server's.
 */
public class RPCClient {

    public static String codecType = "jdk";

    private static final long CALL_TIMEOUT_MILLIS = 10000;

    private String uuid = UUID.randomUUID().toString();

    private ClassLoader contextClassLoader = Thread.currentThread().getContextClassLoader();

    private PerformMonitor performMonitor = new PerformMonitor();

    private NetworkService networkService = new NettyClientService(this);

    /**
     * Only names parameter types, the same way the server does.
     */
    private RPCServiceManager serviceManager = new RPCServiceManager();

    private AtomicLong callId = new AtomicLong();

    private BiConsumer<String, Object> pushListener;

    public void start() throws Exception {
        networkService.init();
        networkService.start();
    }

    public void stop() throws Exception {
        networkService.stop();
    }

    /**
     * Connects and authenticates a session that gets pushes for the given topics. If the connect
     * fails, the session is not connected.
     */
    public RPCSession connect(String host, int port, String... topics) {
        RPCSession session = new RPCSession();
        session.remoteHost = host;
        session.remotePort = port;
        session.clientUuid = uuid;
        session.topics.addAll(Arrays.asList(topics));
        networkService.connectToServer(session);
        return session;
    }

    /**
     * A call on the proxy returns what the server's service returned, or throws the BizException
     * or other exception it threw.
     */
    @SuppressWarnings("unchecked")
    public <T> T getService(RPCSession session, Class<T> interfaceClass) {
        return (T) Proxy.newProxyInstance(interfaceClass.getClassLoader(), new Class<?>[] {interfaceClass},
                (proxy, method, args) -> {
                    RPCMessage req = RPCMessage.createReqMsg(callId.incrementAndGet(), interfaceClass.getSimpleName(),
                            method.getName(), serviceManager.getParameterTypes(method), args);
                    RPCMessage rsp = networkService.call(session, req, CALL_TIMEOUT_MILLIS);
                    if (RPCMessage.getOtherException(rsp) != null) {
                        throw RPCMessage.getOtherException(rsp);
                    }
                    if (RPCMessage.getBizExceptionCode(rsp) != 0 || RPCMessage.getBizExceptionMessage(rsp) != null) {
                        throw new BizException(RPCMessage.getBizExceptionCode(rsp), RPCMessage.getBizExceptionMessage(rsp));
                    }
                    // the fastjson codec brings an array back as a JSONArray
                    return TypeUtils.cast(RPCMessage.getRetValue(rsp), method.getGenericReturnType(),
                            ParserConfig.getGlobalInstance());
                });
    }

    public PerformMonitor getPerformMonitor() {
        return performMonitor;
    }

    public ClassLoader getContextClassLoader() {
        return contextClassLoader;
    }

    public BiConsumer<String, Object> getPushListener() {
        return pushListener;
    }

    /**
     * Called on a network thread with the serviceId and payload of each push.
     */
    public void setPushListener(BiConsumer<String, Object> pushListener) {
        this.pushListener = pushListener;
    }
}
