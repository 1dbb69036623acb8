/*
 * Drives the server NetworkService's message handling directly, with sessions on a fake channel
 * and no sockets, to check that auth gates requests. TestChannel ignores writes, and its
 * disconnect only clears a flag, which the test reads back through the session.
 */
package elephant.rpc.server.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import elephant.rpc.network.netty.NettyServerService;
import elephant.rpc.server.RPCServer;
import elephant.rpc.server.message.RPCMessage;
import elephant.rpc.server.session.RPCSession;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class NetworkServiceTest {

    /**
     * Port 0 and the jdk codec; the server is never started, and only its managers are used.
     */
    private NetworkService service = new NettyServerService(new RPCServer(0, "jdk"));

    private static class TestChannel implements RPCChannel {
        boolean connected = true;

        @Override
        public void write(Object message) {
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void disconnect() {
            connected = false;
        }
    }

    private RPCSession session() {
        RPCSession session = new RPCSession();
        session.channel = new TestChannel();
        return session;
    }

    private RPCMessage auth(String sign) {
        RPCMessage msg = new RPCMessage(RPCMessage.TYPE_AUTH);
        msg.payloads = new Object[] {sign, "client-1", Arrays.asList("news")};
        return msg;
    }

    @Test
    public void authGatesRequests() {
        RPCSession unauthenticated = session();
        // A request before any auth disconnects the session and returns without handing the
        // request to the thread pool, which is not started here.
        service.onMessageReceived(unauthenticated, RPCMessage.createReqMsg(1, "AccountService", "count",
                new String[] {"String[]"}, new Object[] {new String[0]}));
        assertFalse(unauthenticated.isConnected());

        RPCSession wrongSign = session();
        service.onMessageReceived(wrongSign, auth("WRONG_SIGN"));
        assertFalse(wrongSign.isConnected());
        // A wrong sign leaves the uuid unset, so a later request on this session would also be
        // refused.
        assertEquals(null, wrongSign.clientUuid);

        RPCSession signed = session();
        service.onMessageReceived(signed, auth(RPCMessage.AUTH_SIGN));
        assertTrue(signed.isConnected());
        assertEquals("client-1", signed.clientUuid);
        // The topics list from the auth payload is added to the session's topic set.
        assertEquals(Collections.singleton("news"), signed.topics);
    }
}
