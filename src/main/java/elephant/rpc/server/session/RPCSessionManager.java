/*
 * Keeps the live sessions in a concurrent map keyed by ids it assigns, and sends push messages to
 * the sessions subscribed to a topic. Creation and disconnection each lock on the session object
 * itself, so the two never run at once for the same session.
 */
package elephant.rpc.server.session;

import elephant.rpc.server.message.RPCMessage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCSessionManager {
    
    private static Logger logger = LoggerFactory.getLogger(RPCSessionManager.class);
    
    private Map<Integer, RPCSession> sessionMap = new ConcurrentHashMap<>();
    
    private AtomicInteger sessionId = new AtomicInteger();
    
    public void sessionCreated(RPCSession session) {
        synchronized (session) {
            sessionCreated0(session);
        }
    }
    
    private void sessionCreated0(RPCSession session) {
        // incrementAndGet on a counter starting at 0 makes the first id 1, so id 0 never appears
        // as a key.
        session.id = sessionId.incrementAndGet();
        
        if (logger.isDebugEnabled()) {
            logger.debug("session created session id:{}/host{}:{}", session.id, session.remoteHost, session.remotePort);
        }
        
        sessionMap.put(session.id, session);
    }
    
    public void sessionDisconnected(RPCSession session) {
        synchronized (session) {
            sessionDisconnected0(session);
        }
    }
    
    private void sessionDisconnected0(RPCSession session) {
        if (logger.isDebugEnabled()) {
            logger.debug("session disconnected session id:{}/host{}:{}", session.id, session.remoteHost, session.remotePort);
        }
        // A session disconnected without having been created still has id 0 and removes nothing.
        sessionMap.remove(session.id);
    }
    
    public RPCSession getSessionById(int id) {
        return sessionMap.get(id);
    }
    
    public int getSessionCount() {
        return sessionMap.size();
    }
    
    public List<RPCSession> getSessions() {
        return new ArrayList<RPCSession>(sessionMap.values());
    }
    
    /**
     * Builds a separate TYPE_PUSH message for each matching session, with payloads {serviceId,
     * payload} and id left at 0; sessions added or removed during the loop may or may not be seen.
     */
    public void publish(String topic, String serviceId, Object payload) {
        sessionMap.values().forEach(session -> {
            if (session.topics.contains(topic)) {
                RPCMessage msg = new RPCMessage();
                msg.type = RPCMessage.TYPE_PUSH;
                msg.payloads = new Object[] {serviceId, payload};
                session.write(msg);
            }
        });
    }
    
}
