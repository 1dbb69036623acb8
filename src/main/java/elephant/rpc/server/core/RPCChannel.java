/*
 * A transport that a session writes to, checks and closes.
 */
package elephant.rpc.server.core;

public interface RPCChannel {
    public void write(Object message);
    public boolean isConnected();
    public void disconnect();
}
