/*
 * Client-side base for the network: subclasses open connections and pass each received message to
 * onMessageReceived. call registers a future under the request id before writing the request, and
 * a response arriving on a network thread completes that future. The waiting thread then removes
 * the entry whatever the outcome. Push messages go to the client's push listener if one is set.
 */
package elephant.rpc.client.core;

import elephant.rpc.client.RPCClient;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.session.RPCSession;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * The client side of the network: authenticates sessions, matches responses to waiting calls by
 * id and hands pushes to the client's push listener.
 */
public abstract class NetworkService {

    protected RPCClient client;

    /**
     * Holds pending calls by request id. An entry exists only while call is waiting, so a response
     * for a timed-out or unknown id finds nothing and is dropped.
     */
    private Map<Long, CompletableFuture<RPCMessage>> calls = new ConcurrentHashMap<>();

    public NetworkService(RPCClient client) {
        this.client = client;
    }

    public abstract void init() throws Exception;

    public abstract void start() throws Exception;

    public abstract void stop() throws Exception;

    public abstract void connectToServer(RPCSession session);

    public void auth(RPCSession session) {
        RPCMessage msg = new RPCMessage(RPCMessage.TYPE_AUTH);
        // The server reads the payloads in this order: sign, client uuid, then a copy of the
        // session's topics.
        msg.payloads = new Object[] {RPCMessage.AUTH_SIGN, session.clientUuid, new ArrayList<>(session.topics)};
        session.write(msg);
    }

    /**
     * Sends a request and waits up to timeoutMillis for the response with its id.
     */
    public RPCMessage call(RPCSession session, RPCMessage req, long timeoutMillis) throws Exception {
        CompletableFuture<RPCMessage> rsp = new CompletableFuture<>();
        // The future is registered before the write, so a fast response cannot arrive before its
        // future exists.
        calls.put(req.id, rsp);
        try {
            session.write(req);
            // Throws TimeoutException after timeoutMillis (10000 when called from RPCClient) if no
            // response with this id arrives.
            return rsp.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } finally {
            // The entry is removed whether the call returned, timed out or failed to write, so the
            // map does not keep stale futures.
            calls.remove(req.id);
        }
    }

    public void onMessageReceived(RPCSession session, RPCMessage msg) {
        if (msg.type == RPCMessage.TYPE_RESP) {
            CompletableFuture<RPCMessage> rsp = calls.get(msg.id);
            if (rsp != null) {
                rsp.complete(msg);
            }
        }
        // A push carries [serviceId, payload], and the listener runs on the thread that called
        // this method.
        if (msg.type == RPCMessage.TYPE_PUSH && client.getPushListener() != null) {
            client.getPushListener().accept((String) msg.payloads[0], msg.payloads[1]);
        }
    }
}
