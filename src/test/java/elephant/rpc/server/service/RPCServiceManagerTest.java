/*
 * Exercises the registry's argument checks and the method lookup it builds. A fresh
 * RPCServiceManager gets invalid registrations, each expected to throw IllegalArgumentException,
 * then one valid AccountService registration, after which repeating the same pair is refused and
 * its methods can be looked up.
 */
package elephant.rpc.server.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import elephant.rpc.example.Example.AccountService;
import elephant.rpc.example.Example.AccountServiceImpl;

import org.junit.Test;

public class RPCServiceManagerTest {

    @Test
    public void registrationAndItsRefusals() {
        RPCServiceManager manager = new RPCServiceManager();
        AccountServiceImpl impl = new AccountServiceImpl();

        assertThrows(IllegalArgumentException.class, () -> manager.registerService(null, impl));
        assertThrows(IllegalArgumentException.class, () -> manager.registerService(AccountService.class, null));
        assertThrows(IllegalArgumentException.class, () -> manager.registerService(AccountServiceImpl.class, impl));
        assertThrows(IllegalArgumentException.class, () -> manager.registerService(Runnable.class, impl));
        manager.registerService(AccountService.class, impl);
        assertThrows(IllegalArgumentException.class, () -> manager.registerService(AccountService.class, impl));

        // The key joins the simple interface name, a dot, the method name and '#', then every
        // parameter type name followed by a comma, so one String[] parameter gives "String[],".
        assertEquals("AccountService.count#String[],",
                manager.getMethod("AccountService", "count", new String[] {"String[]"}).methodName);
        assertEquals(4, manager.getMethodNames().size());
    }
}
