/*
 * Registers service objects under the simple names of the interfaces they implement and dispatches
 * calls to them by name through reflection. registerService validates the pair and stores the
 * service. It then indexes every public non-static method of the interface under a key built from
 * the interface, method and parameter simple names. It also widens the set of packages whose
 * classes may be decoded from peers. Each invoke overload resolves a MethodStub and ends in the
 * overload taking a stub, which wraps the reflective call with the optional interceptor.
 */
package elephant.rpc.server.service;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RPCServiceManager {
    
    private static Logger logger = LoggerFactory.getLogger(RPCServiceManager.class);
    
    /**
     * Keyed by getSimpleName of the interface, so two interfaces with the same simple name in
     * different packages cannot both be registered; the second one throws.
     */
    private Map<String, Object> serviceMap = new HashMap<>();
    
    private Map<String, MethodStub> methodMap = new HashMap<>();
    
    private RPCServiceInterceptor interceptor;
    
    /**
     * Packages whose classes the server decodes from a peer: plain JDK values, the message, and
     * the packages of the registered interfaces and of their parameter types.
     */
    private Set<String> acceptedPackages = new HashSet<>(Arrays.asList("java.lang", "java.util", "java.math",
            "java.time", "elephant.rpc.server.message"));
    
    public void registerService(Class<?> interfaceClass, Object service) {
        if (interfaceClass == null) {
            throw new IllegalArgumentException("registerService failed." + interfaceClass + " cannot be null.");
        }
        
        if (service == null) {
            throw new IllegalArgumentException("registerService failed.service cannot be null.");
        }
        
        String name = interfaceClass.getSimpleName();
        if (!interfaceClass.isInterface()) {
            throw new IllegalArgumentException("registerService failed." + interfaceClass + " is not Interface.");
        }
        
        // Checks the runtime class of the object, so a subclass or proxy that implements the
        // interface passes.
        if (!interfaceClass.isAssignableFrom(service.getClass())) {
            throw new IllegalArgumentException("registerService failed. service instance is not "
                    + "isAssignableFrom " + interfaceClass.getSimpleName());
        }
        
        if (serviceMap.containsKey(name)) {
            throw new IllegalArgumentException("object with name:" + name + " already exists.");
        }
        
        if (logger.isInfoEnabled()) {
            logger.info("register service " + name);
        }
        
        serviceMap.put(name, service);
        acceptedPackages.add(interfaceClass.getPackageName());
        
        registerMethod(interfaceClass, service);
    }
    
    private void registerMethod(Class<?> interfaceClass, Object service) {
        String className = interfaceClass.getSimpleName();
        // getDeclaredMethods covers only methods declared on this interface, not ones inherited
        // from superinterfaces; default methods are public and non-static, so they are indexed
        // too.
        for (Method m : interfaceClass.getDeclaredMethods()) {
            if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers())) {
                Method implMethod = null;
                
                try {
                    // getMethod finds public methods, including inherited ones, that match the
                    // exact parameter types; a missing one throws NoSuchMethodException, which the
                    // catch logs and turns into IllegalArgumentException.
                    implMethod = service.getClass().getMethod(
                            m.getName(), m.getParameterTypes());
                    if (implMethod == null) {
                        throw new IllegalArgumentException(
                                "impl service cannot find method " + m.getName());
                    }
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                    throw new IllegalArgumentException("impl service cannot find method "
                            + m.getName());
                }
                
                String[] ps = getParameterTypes(m);
                String methodName = getMethodName(className, m.getName(), ps);
                // Simple parameter names can make two overloads share a key, in which case the
                // later put replaces the earlier stub.
                methodMap.put(methodName, new MethodStub(methodName, m, implMethod));
                // Generic parameter types are walked so that packages of type arguments, such as
                // Item in List<Item>, are accepted as well as the raw type's package.
                for (Type type : m.getGenericParameterTypes()) {
                    acceptPackages(type);
                }
                
                if (logger.isInfoEnabled()) {
                    logger.info("register method {}",
                            methodName);
                }
            }
        }
    }

    /**
     * Adds the package of a plain class, recursing into a parameterized type's raw type and
     * arguments. Array classes give their element type's package and primitives give java.lang.
     * Wildcards, type variables and generic array types add nothing.
     */
    private void acceptPackages(Type type) {
        if (type instanceof Class) {
            acceptedPackages.add(((Class<?>) type).getPackageName());
        } else if (type instanceof ParameterizedType) {
            acceptPackages(((ParameterizedType) type).getRawType());
            for (Type argument : ((ParameterizedType) type).getActualTypeArguments()) {
                acceptPackages(argument);
            }
        }
    }
    
    /**
     * Whether the server may create an object of this class, or of arrays of it, from a peer's
     * message.
     */
    public boolean isAccepted(Class<?> clazz) {
        return acceptedPackages.contains(clazz.getPackageName());
    }

    /**
     * Example: for bar(String, int[]) this returns {"String", "int[]"}.
     */
    public String[] getParameterTypes(Method m) {
        String[] ps = new String[m.getParameterTypes().length];
            for (int i = 0; i < ps.length; i++) {
                ps[i] = m.getParameterTypes()[i].getSimpleName();
            }
        return ps;
    }
    
    /**
     * Example: Foo, bar and {String, int} give Foo.bar#String,int, with a trailing comma after
     * each type, and no parameters give Foo.bar#; callers of getMethod must pass the same simple
     * names to hit the key.
     */
    private String getMethodName(String className, String methodName, String[] paraClassName) {
        StringBuilder sb = new StringBuilder();
        sb.append(className);
        sb.append(".");
        sb.append(methodName);
        sb.append("#");
        for (String name : paraClassName) {
            sb.append(name).append(",");
        }
        return sb.toString();
    }
    
    public Object getService(String serviceClassName) {
        return serviceMap.get(serviceClassName);
    }
    
    public Object getService(Class<?> interfaceClass) {
        return serviceMap.get(interfaceClass.getSimpleName());
    }

    public MethodStub getMethod(String className, String methodName, String[] paraClassName) {
        return methodMap.get(getMethodName(className, methodName, paraClassName));
    }
    
    public List<MethodStub> getMethodNames() {
        List<MethodStub> list = new ArrayList<>(methodMap.values());
        list.sort((o1, o2) -> o1.methodName.compareTo(o2.methodName));
        return list;
    }
    
    /**
     * Resolves the stub from names sent by a peer, then finds the service through the declaring
     * interface of the stored method rather than through the passed name.
     */
    public Object invoke(String interfaceClassName, String methodName, String[] parameterTypes, Object[] args) throws Throwable {
        MethodStub stub = getMethod(interfaceClassName, methodName, parameterTypes);
        if (stub == null) {
            throw new IllegalArgumentException("method not found." +
                    interfaceClassName + "." + methodName);
        }
        
        return invoke(stub.method.getDeclaringClass(), stub, args);
    }
    
    public Object invoke(Class<?> interfaceClass, Method m, Object[] args) throws Throwable {
        MethodStub stub = getMethod(m.getDeclaringClass().getSimpleName(), 
                m.getName(), getParameterTypes(m));
        if (stub == null) {
            throw new IllegalArgumentException("method not found." +
                    m.getDeclaringClass().getSimpleName() + "." + m.getName());
        }
        return invoke(interfaceClass, stub, args);
    }
    
    /**
     * Method.invoke on the interface method dispatches to the service's implementation. An
     * exception thrown by the service arrives wrapped in InvocationTargetException, and that
     * wrapper is what gets rethrown and passed to afterInvoke.
     */
    public Object invoke(Class<?> interfaceClass, MethodStub stub, Object[] args) throws Throwable {
        Object service = getService(interfaceClass);
        Throwable e = null;
        
        try {
            if (interceptor != null) {
                interceptor.beforeInvoke(interfaceClass, stub, args);
            }
            
            return stub.method.invoke(service, args);
        } catch(Throwable ex) {
            e = ex;
            throw e;
        } finally {
            // Runs after both success and failure, with e still null on success; a throwable from
            // beforeInvoke also reaches afterInvoke.
            if (interceptor != null) {
                interceptor.afterInvoke(interfaceClass, stub, args, e);
            }
        }
    }

    public RPCServiceInterceptor getInterceptor() {
        return interceptor;
    }

    public void setInterceptor(RPCServiceInterceptor interceptor) {
        this.interceptor = interceptor;
    }
    
}
