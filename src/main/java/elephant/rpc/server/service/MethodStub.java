/*
 * Holds one registered method under its lookup key: method is the interface declaration that
 * RPCServiceManager invokes, and implMethod is the matching public method of the service class.
 */
package elephant.rpc.server.service;

import java.lang.reflect.Method;

public class MethodStub {
    
    public MethodStub(String methodName, Method method, Method implMethod) {
        super();
        this.methodName = methodName;
        this.method = method;
        this.implMethod = implMethod;
    }

    public String methodName;
    
    public Method method;
    
    public Method implMethod;

    @Override
    public String toString() {
        return "MethodStub [methodName=" + methodName + ", method=" + method + "]";
    }
    
}
