/*
 * Hooks RPCServiceManager runs around a service call; afterInvoke gets null when nothing was
 * thrown.
 */
package elephant.rpc.server.service;

public interface RPCServiceInterceptor {
    public void beforeInvoke(Class<?> interfaceClass, MethodStub stub, Object[] args);
    public void afterInvoke(Class<?> interfaceClass, MethodStub stub, Object[] args, Throwable e);
}
