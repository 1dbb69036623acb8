/*
 * Tracks one connected client: identity fields, subscribed topics and the channel that messages go
 * out on, with creation and last-access times set when the object is built. isConnected and
 * disconnect treat a missing channel as not connected and do nothing, while write needs a channel
 * to be set.
 */
package elephant.rpc.server.session;

import elephant.rpc.server.core.RPCChannel;

import io.netty.util.AttributeKey;

import java.util.Set;
import java.util.TreeSet;

public class RPCSession {

    /**
     * AttributeKey.valueOf returns the same key for the same name, letting a channel hold its
     * session as an attribute.
     */
    public static final AttributeKey<RPCSession> SESSION_KEY = AttributeKey.valueOf("RPCSession");
    
    public int id;
    
    public String clientUuid;
    
    public String serverCluster;
    
    public String remoteHost;
    
    public int remotePort;
    
    public Set<String> topics = new TreeSet<>();
    
    public RPCChannel channel;
    
    public long createTime = System.currentTimeMillis();
    
    public long lastAccessTime = System.currentTimeMillis();
    
    public void write(Object message) {
        this.channel.write(message);
    }
    
    public boolean isConnected() {
        if (channel == null) {
            return false;
        }
        
        return channel.isConnected();
    }
    
    public void disconnect() {
        if (channel == null) {
            return;
        }
        
        channel.disconnect();
    }

    @Override
    public String toString() {
        return "RPCSession [id=" + id + ", clientUuid=" + clientUuid + ", serverCluster=" + serverCluster
                + ", remoteHost=" + remoteHost + ", remotePort=" + remotePort + ", topics=" + topics + ", channel="
                + channel + ", createTime=" + createTime + "]";
    }
    
}
