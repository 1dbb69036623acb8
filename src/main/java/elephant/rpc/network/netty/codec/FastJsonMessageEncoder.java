/*
 * Writes each RPCMessage as fastjson JSON bytes with class names, so the decoder can recreate the
 * same classes, and records the time under "fastjson.encode".
 */
package elephant.rpc.network.netty.codec;

import elephant.rpc.server.core.PerformMonitor;
import elephant.rpc.server.message.RPCMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

/**
 * Writes each RPCMessage as fastjson JSON, with class names, after its length as a 4-byte int.
 */
public class FastJsonMessageEncoder extends MessageToByteEncoder<RPCMessage> {

    private PerformMonitor performMonitor;

    public FastJsonMessageEncoder(PerformMonitor performMonitor) {
        this.performMonitor = performMonitor;
    }

    @Override
    protected void encode(ChannelHandlerContext ctx, RPCMessage msg, ByteBuf out) throws Exception {
        long startTime = System.nanoTime();
        byte[] bytes = JSON.toJSONBytes(msg, SerializerFeature.WriteClassName);
        // The length goes first and counts only the body, which is the layout
        // FastJsonMessageDecoder strips and reads.
        out.writeInt(bytes.length);
        out.writeBytes(bytes);
        performMonitor.record("fastjson.encode", startTime);
    }
}
