/*
 * Runs a server and a client in one JVM as a usage sample, and its Account types are reused by the
 * tests. The service keeps no state: each call works on the Account the request carried and
 * returns it. The client therefore sees a changed balance only in the returned value.
 */
package elephant.rpc.example;

import elephant.rpc.client.RPCClient;
import elephant.rpc.server.RPCServer;
import elephant.rpc.server.service.BizException;
import elephant.rpc.server.session.RPCSession;

import java.io.Serializable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Starts a server with an account service, calls it from a client subscribed to "news", receives
 * one publish and exits. Arguments: [port, default 9100] [codec: jdk (default) or fastjson].
 */
public class Example {

    /**
     * Serializable so the jdk codec can write it; the public fields let fastjson read and write
     * it.
     */
    public static class Account implements Serializable {
        private static final long serialVersionUID = 1L;
        public String owner;
        public long balance;

        @Override
        public String toString() {
            return "Account [owner=" + owner + ", balance=" + balance + "]";
        }
    }

    public interface AccountService {
        Account deposit(Account account, long amount);
        Account withdraw(Account account, long amount);
        long count(String[] owners);
        void close(Account account);
    }

    public static class AccountServiceImpl implements AccountService {
        @Override
        public Account deposit(Account account, long amount) {
            account.balance += amount;
            return account;
        }

        @Override
        public Account withdraw(Account account, long amount) {
            // An amount larger than the balance is refused with code 1001, which reaches the
            // client as a BizException; an amount equal to the balance is allowed and leaves 0.
            if (amount > account.balance) {
                throw new BizException(1001, "insufficient balance");
            }
            account.balance -= amount;
            return account;
        }

        @Override
        public long count(String[] owners) {
            return owners.length;
        }

        @Override
        public void close(Account account) {
            // Any non-zero balance, including a negative one, raises a plain exception rather than
            // a business error.
            if (account.balance != 0) {
                throw new IllegalStateException("balance is not zero");
            }
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9100;
        String codec = args.length > 1 ? args[1] : "jdk";

        RPCServer server = new RPCServer(port, codec);
        server.getServiceManager().registerService(AccountService.class, new AccountServiceImpl());
        server.start();

        // Static, so it applies to every client in the JVM and must match the server's codec.
        RPCClient.codecType = codec;
        RPCClient client = new RPCClient();
        CountDownLatch pushed = new CountDownLatch(1);
        client.setPushListener((serviceId, payload) -> {
            System.out.println("push from " + serviceId + ": " + payload);
            pushed.countDown();
        });
        client.start();
        RPCSession session = client.connect("127.0.0.1", port, "news");
        AccountService accounts = client.getService(session, AccountService.class);

        Account account = new Account();
        account.owner = "alice";
        // Prints the returned Account with balance 100; the local account keeps balance 0 because
        // the server worked on its own copy.
        System.out.println("deposit 100: " + accounts.deposit(account, 100));
        System.out.println("count owners: " + accounts.count(new String[] {"alice", "bob"}));
        try {
            // The local account still has balance 0, so 500 exceeds it and the service throws code
            // 1001.
            accounts.withdraw(account, 500);
        } catch (BizException e) {
            System.out.println("withdraw 500: BizException " + e.getCode() + " " + e.getMessage());
        }
        server.getSessionManager().publish("news", "AccountService", "rates are up");
        // Waits at most 5 seconds for the push, then shuts down whether or not it came.
        pushed.await(5, TimeUnit.SECONDS);

        client.stop();
        server.stop();
    }
}
