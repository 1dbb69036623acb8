/*
 * Bundles a received message with the session it arrived on and a start time, all set through
 * setters after construction; message and session stay null and startTime 0 until set.
 */
package elephant.rpc.server.message;

import elephant.rpc.server.session.RPCSession;

import java.io.Serializable;

public class RPCRequest implements Serializable {
    
    private static final long serialVersionUID = 1L;

    private RPCMessage message;
    
    private RPCSession session;
    
    private long startTime;

    public RPCSession getSession() {
        return session;
    }

    public RPCMessage getMessage() {
        return message;
    }

    public void setMessage(RPCMessage message) {
        this.message = message;
    }

    public void setSession(RPCSession session) {
        this.session = session;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

}
