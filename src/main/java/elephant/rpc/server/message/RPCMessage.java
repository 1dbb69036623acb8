/*
 * Carries one RPC exchange as a serializable value: the type byte picks the kind, and what each
 * payloads slot means depends on that kind. Requests keep the service name and method name in
 * payloads and the argument types and values in their own fields. Responses keep the return value,
 * business error code, error message and another exception in four slots. The static getters read
 * slots by position only, so a caller must match each getter to the message type.
 */
package elephant.rpc.server.message;

import java.io.Serializable;
import java.util.Arrays;

public class RPCMessage implements Serializable {
    
    private static final long serialVersionUID = 1L;
    
    public static final byte TYPE_AUTH = 0x1;
    
    public static final byte TYPE_REQ = 0x2;
    
    public static final byte TYPE_RESP = 0x3;

    public static final byte TYPE_PUSH = 0x4;
    
    public static final String AUTH_SIGN = "YOUR_AUTH_SIGN";
    
    public long id;
    
    public byte type;
    
    public Object[] payloads;
    
    public String[] parameterTypes;

    public Object[] parameters;
    
    public Boolean isAsync;
    
    public Long sendTime;
    
    public Long responseTime;

    public RPCMessage() {
    }
    
    public RPCMessage(byte type) {
        this.type = type;
    }
    
    /**
     * Layout: payloads[0] is the service name that RPCServiceManager looks up by simple interface
     * name, and payloads[1] is the method name; id ties the reply to this request.
     */
    public static RPCMessage createReqMsg(long id, 
            String serviceClass, 
            String methodName, 
            String[] parameterTypes,
            Object[] parameters) {
        RPCMessage msg = new RPCMessage(TYPE_REQ);
        msg.id = id;
        msg.payloads = new Object[2];
        msg.payloads[0] = serviceClass;
        msg.payloads[1] = methodName;
        msg.parameterTypes = parameterTypes;
        msg.parameters = parameters;
        return msg;
    }
    
    /**
     * bizExceptionCode is autoboxed to Integer in slot 1, and getBizExceptionCode unboxes it by
     * cast.
     */
    public static RPCMessage createRspMsg(long id, Object retValue,
            int bizExceptionCode,
            String bizExceptionMessage,
            RuntimeException otherException) {
        RPCMessage msg = new RPCMessage(TYPE_RESP);
        msg.id = id;
        msg.payloads = new Object[4];
        msg.payloads[0] = retValue;
        msg.payloads[1] = bizExceptionCode;
        msg.payloads[2] = bizExceptionMessage;
        msg.payloads[3] = otherException;
        return msg;
    }
    
    /**
     * Calls toString on the slot, so a null slot throws NullPointerException.
     */
    public static String getServiceClass(RPCMessage msg) {
        return msg.payloads[0].toString();
    }
    
    public static String getMethodName(RPCMessage msg) {
        return msg.payloads[1].toString();
    }
    
    public static Object getRetValue(RPCMessage msg) {
        return msg.payloads[0];
    }
    
    public static int getBizExceptionCode(RPCMessage msg) {
        return (int)msg.payloads[1];
    }
    
    public static String getBizExceptionMessage(RPCMessage msg) {
        return (String)msg.payloads[2];
    }
    
    public static RuntimeException getOtherException(RPCMessage msg) {
        return (RuntimeException)msg.payloads[3];
    }

    /**
     * sendTime and responseTime are left out of the text.
     */
    @Override
    public String toString() {
        return "RPCMessage [id=" + id + ", type=" + type + ", payloads=" + Arrays.toString(payloads)
                + ", parameterTypes=" + Arrays.toString(parameterTypes) + ", parameters=" + Arrays.toString(parameters)
                + ", isAsync=" + isAsync + "]";
    }
    
}
