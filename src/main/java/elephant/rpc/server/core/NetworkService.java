package elephant.rpc.server.core;

import elephant.rpc.server.RPCServer;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.message.RPCRequest;
import elephant.rpc.server.service.BizException;
import elephant.rpc.server.service.MethodStub;
import elephant.rpc.server.service.RPCServiceManager;
import elephant.rpc.server.session.RPCSession;

import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.util.TypeUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Type;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server side of the network: sessions go to the RPCSessionManager, authenticated requests to
 * the ThreadPoolManager, which invokes them through the RPCServiceManager.
 */
public abstract class NetworkService {

    private static Logger logger = LoggerFactory.getLogger(NetworkService.class);

    protected RPCServer rpcServer;

    protected PerformMonitor performMonitor;

    public NetworkService(RPCServer rpcServer) {
        this.rpcServer = rpcServer;
        this.performMonitor = rpcServer.getPerformMonitor();
    }

    public abstract void init() throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public void onSessionCreate(RPCSession session) {
        rpcServer.getSessionManager().sessionCreated(session);
    }

    public void onSessionDisconnected(RPCSession session) {
        rpcServer.getSessionManager().sessionDisconnected(session);
    }

    /**
     * An auth message carries [AUTH_SIGN, client uuid, topics]. Requests are served only once the
     * session has passed auth; a wrong sign or a request before auth disconnects the session.
     */
    @SuppressWarnings("unchecked")
    public void onMessageReceived(RPCSession session, RPCMessage msg) {
        if (msg.type == RPCMessage.TYPE_AUTH) {
            if (!RPCMessage.AUTH_SIGN.equals(msg.payloads[0])) {
                logger.warn("auth failed {}", session);
                session.disconnect();
                return;
            }
            session.clientUuid = (String) msg.payloads[1];
            session.topics.addAll((Collection<String>) msg.payloads[2]);
            return;
        }

        if (msg.type == RPCMessage.TYPE_REQ) {
            if (session.clientUuid == null) {
                logger.warn("request without auth {}", session);
                session.disconnect();
                return;
            }
            RPCRequest request = new RPCRequest();
            request.setMessage(msg);
            request.setSession(session);
            request.setStartTime(System.nanoTime());
            rpcServer.getThreadPoolManager().execute(() -> invoke(request));
        }
    }

    private void invoke(RPCRequest request) {
        RPCMessage msg = request.getMessage();
        String serviceClass = RPCMessage.getServiceClass(msg);
        String methodName = RPCMessage.getMethodName(msg);
        RPCServiceManager serviceManager = rpcServer.getServiceManager();
        RPCMessage rsp;
        try {
            MethodStub stub = serviceManager.getMethod(serviceClass, methodName, msg.parameterTypes);
            Object ret = serviceManager.invoke(serviceClass, methodName, msg.parameterTypes,
                    castParameters(stub, msg.parameters));
            rsp = RPCMessage.createRspMsg(msg.id, ret, 0, null, null);
        } catch (Throwable e) {
            Throwable cause = e instanceof InvocationTargetException ? e.getCause() : e;
            if (cause instanceof BizException) {
                rsp = RPCMessage.createRspMsg(msg.id, null, ((BizException) cause).getCode(), cause.getMessage(), null);
            } else {
                rsp = RPCMessage.createRspMsg(msg.id, null, 0, null,
                        cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause));
            }
        }
        performMonitor.record(serviceClass + "." + methodName, request.getStartTime());
        request.getSession().write(rsp);
    }

    /**
     * Loads, without initializing it, a class a peer names for a decoder to create. A class the
     * RPCServiceManager does not accept, or cannot be found, is refused with a SecurityException: a
     * ClassNotFoundException would let the JDK decoder load the class another way.
     */
    public Class<?> acceptClass(String className) {
        try {
            Class<?> clazz = Class.forName(className, false, rpcServer.getContextClassLoader());
            if (rpcServer.getServiceManager().isAccepted(clazz)) {
                return clazz;
            }
        } catch (ClassNotFoundException e) {
            // refused below
        }
        throw new SecurityException("class not accepted: " + className);
    }

    /**
     * The fastjson codec brings an array back as a JSONArray and a char as a String, so each
     * parameter is cast to the type the method declares; a value that has it already is kept.
     */
    private Object[] castParameters(MethodStub stub, Object[] parameters) {
        if (stub == null || parameters == null) {
            return parameters;
        }
        Type[] types = stub.method.getGenericParameterTypes();
        for (int i = 0; i < parameters.length; i++) {
            parameters[i] = TypeUtils.cast(parameters[i], types[i], ParserConfig.getGlobalInstance());
        }
        return parameters;
    }
}
