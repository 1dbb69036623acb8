package elephant.rpc.network.netty.codec;

import io.netty.handler.codec.serialization.ClassResolver;
import io.netty.handler.codec.serialization.ObjectDecoder;

/**
 * Reads what JDKSerialMessageEncoder writes, loading classes through the given resolver.
 */
public class JDKSerialMessageDecoder extends ObjectDecoder {

    public JDKSerialMessageDecoder(ClassResolver classResolver) {
        super(classResolver);
    }
}
