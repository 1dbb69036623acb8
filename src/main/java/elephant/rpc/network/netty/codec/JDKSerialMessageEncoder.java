package elephant.rpc.network.netty.codec;

import io.netty.handler.codec.serialization.ObjectEncoder;

/**
 * Writes each RPCMessage with JDK serialization, in length-framed messages.
 */
public class JDKSerialMessageEncoder extends ObjectEncoder {
}
