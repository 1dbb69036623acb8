/*
 * Runs each test once for each codec, jdk and fastjson, with a fresh server on its own port and a
 * client set to the same codec. Tests call AccountService through the client proxy and check
 * results, exceptions, interceptor order, pushes, session counts, and refusal of an Account
 * subclass the server does not accept.
 */
package elephant.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import elephant.rpc.client.RPCClient;
import elephant.rpc.example.Example.Account;
import elephant.rpc.example.Example.AccountService;
import elephant.rpc.example.Example.AccountServiceImpl;
import elephant.rpc.server.RPCServer;
import elephant.rpc.server.service.BizException;
import elephant.rpc.server.service.MethodStub;
import elephant.rpc.server.service.RPCServiceInterceptor;
import elephant.rpc.server.session.RPCSession;
import elephant.rpc.server.session.RPCSessionManager;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameter;
import org.junit.runners.Parameterized.Parameters;

/**
 * A server and a client over loopback, under each codec.
 */
@RunWith(Parameterized.class)
public class RPCTest {

    /**
     * Shared by all test instances, so each instance takes the next port (19301, 19302, …) and no
     * two servers bind the same one.
     */
    private static AtomicInteger nextPort = new AtomicInteger(19300);

    @Parameters(name = "{0}")
    public static List<String> codecs() {
        return Arrays.asList("jdk", "fastjson");
    }

    @Parameter
    public String codec;

    private int port = nextPort.incrementAndGet();

    private RPCServer server;

    private RPCClient client;

    @Before
    public void start() throws Exception {
        server = new RPCServer(port, codec);
        server.getServiceManager().registerService(AccountService.class, new AccountServiceImpl());
        server.start();
        // codecType is static and shared by every client in the JVM, so it is set to this run's
        // codec before the client is built.
        RPCClient.codecType = codec;
        client = new RPCClient();
        client.start();
    }

    @After
    public void stop() throws Exception {
        client.stop();
        server.stop();
    }

    /**
     * An Account from a package that AccountService does not name.
     */
    public static class SavingsAccount extends Account {
        private static final long serialVersionUID = 1L;
    }

    /**
     * Each call opens a new session, so a test that calls this twice holds two sessions on the
     * server.
     */
    private AccountService accounts(RPCClient client, String... topics) {
        RPCSession session = client.connect("127.0.0.1", port, topics);
        return client.getService(session, AccountService.class);
    }

    @Test
    public void callCarriesBeanLongAndArrayThroughTheInterceptor() {
        List<String> seen = new CopyOnWriteArrayList<>();
        server.getServiceManager().setInterceptor(new RPCServiceInterceptor() {
            @Override
            public void beforeInvoke(Class<?> interfaceClass, MethodStub stub, Object[] args) {
                seen.add("before " + stub.method.getName());
            }

            @Override
            public void afterInvoke(Class<?> interfaceClass, MethodStub stub, Object[] args, Throwable e) {
                seen.add("after " + stub.method.getName() + " " + e);
            }
        });
        AccountService accounts = accounts(client);
        Account account = new Account();
        account.owner = "alice";

        Account result = accounts.deposit(account, 100);

        assertEquals("alice", result.owner);
        assertEquals(100, result.balance);
        // count returns the array length, 2 here; under fastjson the String[] arrives as a
        // JSONArray and the server casts it back.
        assertEquals(2, accounts.count(new String[] {"alice", "bob"}));
        // The interceptor sees each invocation before and after it, in call order, with a null
        // exception for a normal return.
        assertEquals(Arrays.asList("before deposit", "after deposit null", "before count", "after count null"), seen);
        assertTrue(server.getPerformMonitor().dump().contains("AccountService.deposit: count=1 "));
        if (codec.equals("fastjson")) {
            // The client decodes exactly two messages: the responses to deposit and to count.
            assertTrue(client.getPerformMonitor().dump().contains("fastjson.decode: count=2 "));
        }
    }

    @Test
    public void exceptionsReachTheCaller() {
        AccountService accounts = accounts(client);
        Account account = new Account();
        account.balance = 5;

        // The server sends back code 1001 and the message, and the proxy rebuilds a BizException
        // from them.
        BizException biz = assertThrows(BizException.class, () -> accounts.withdraw(account, 10));
        assertEquals(1001, biz.getCode());
        assertEquals("insufficient balance", biz.getMessage());
        // A non-business exception travels as the exception object itself and is rethrown with its
        // type and message.
        IllegalStateException other = assertThrows(IllegalStateException.class, () -> accounts.close(account));
        assertEquals("balance is not zero", other.getMessage());
        // Runnable is not registered on the server, so the method lookup fails and the server's
        // IllegalArgumentException reaches the caller.
        Runnable unregistered = client.getService(client.connect("127.0.0.1", port), Runnable.class);
        assertTrue(assertThrows(IllegalArgumentException.class, unregistered::run).getMessage().startsWith("method not found"));
    }

    @Test
    public void serverRefusesClassesOutsideItsServicesPackages() throws Exception {
        AccountService accounts = accounts(client);

        // Runs on another thread because the call blocks for up to the 10-second timeout when no
        // response comes.
        CompletableFuture<Account> savings = CompletableFuture.supplyAsync(() -> accounts.deposit(new SavingsAccount(), 1));

        // the server does not decode the request, so no response comes
        Thread.sleep(1000);
        // One second has passed with no response, well before the call would time out.
        assertFalse(savings.isDone());
    }

    @Test
    public void publishReachesSubscribedSessionsOnly() throws Exception {
        BlockingQueue<Object> newsPushes = new LinkedBlockingQueue<>();
        BlockingQueue<Object> sportsPushes = new LinkedBlockingQueue<>();
        client.setPushListener((serviceId, payload) -> newsPushes.add(serviceId + ":" + payload));
        RPCClient other = new RPCClient();
        other.setPushListener((serviceId, payload) -> sportsPushes.add(serviceId + ":" + payload));
        other.start();
        // a call answered means the session's auth, sent before it, was taken
        accounts(client, "news").count(new String[0]);
        accounts(other, "sports").count(new String[0]);

        // publish takes a topic, a serviceId and a payload, and the listener receives the
        // serviceId and payload.
        server.getSessionManager().publish("news", "AccountService", "rates are up");
        server.getSessionManager().publish("sports", "AccountService", "match won");

        assertEquals("AccountService:rates are up", newsPushes.poll(5, TimeUnit.SECONDS));
        // pushes on one session arrive in order, so a news push would have come first
        assertEquals("AccountService:match won", sportsPushes.poll(5, TimeUnit.SECONDS));
        other.stop();
    }

    @Test
    public void sessionsGetIdsAndAreRemovedOnDisconnect() throws Exception {
        RPCSessionManager sessions = server.getSessionManager();
        RPCSession first = client.connect("127.0.0.1", port);
        client.connect("127.0.0.1", port);
        waitFor(() -> sessions.getSessionCount() == 2);
        // Ids start at 1 on this fresh server and increase with each session.
        assertNotNull(sessions.getSessionById(1));
        assertNotNull(sessions.getSessionById(2));

        // Closing the client's end lets the server see the disconnect and drop the session.
        first.disconnect();

        waitFor(() -> sessions.getSessionCount() == 1);
    }

    @Test(timeout = 30000)
    public void servesMoreConnectionsThanEventLoopThreads() {
        // Opens more sessions than there are processors, plus three, so event loop threads must
        // serve several connections each.
        int connections = Runtime.getRuntime().availableProcessors() + 3;
        for (int i = 0; i < connections; i++) {
            assertEquals(1, accounts(client).count(new String[] {"alice"}));
        }
        // Every session stays open, so the server counts all of them.
        assertEquals(connections, server.getSessionManager().getSessionCount());
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about 5 seconds, then asserts once more, so a
     * condition that is never met fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }
}
