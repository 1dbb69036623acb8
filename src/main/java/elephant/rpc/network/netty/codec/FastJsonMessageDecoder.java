/*
 * Splits the incoming byte stream into length-prefixed frames and parses each frame as an
 * RPCMessage with fastjson, recording the parse time under "fastjson.decode". The superclass
 * buffers bytes until a whole frame is present, and until then decode returns null. The frame
 * buffer is released after parsing.
 */
package elephant.rpc.network.netty.codec;

import elephant.rpc.server.core.PerformMonitor;
import elephant.rpc.server.message.RPCMessage;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.ParserConfig;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.LengthFieldBasedFrameDecoder;

import java.nio.charset.StandardCharsets;

/**
 * Reads what FastJsonMessageEncoder writes, creating the classes the peer names. Without a parser
 * config of its own, it creates any class: autoType is on for that config alone.
 */
public class FastJsonMessageDecoder extends LengthFieldBasedFrameDecoder {

    private static final ParserConfig PARSER_CONFIG = new ParserConfig();

    static {
        PARSER_CONFIG.setAutoTypeSupport(true);
    }

    private PerformMonitor performMonitor;

    private ParserConfig parserConfig;

    public FastJsonMessageDecoder(PerformMonitor performMonitor) {
        this(performMonitor, PARSER_CONFIG);
    }

    public FastJsonMessageDecoder(PerformMonitor performMonitor, ParserConfig parserConfig) {
        // Accepts frames of up to 1048576 bytes. The length is a 4-byte int at offset 0 that
        // counts only the body, and it is stripped, so the frame holds just the JSON; for example,
        // a 120-byte body arrives as 124 bytes.
        super(1048576, 0, 4, 0, 4);
        this.performMonitor = performMonitor;
        this.parserConfig = parserConfig;
    }

    @Override
    protected Object decode(ChannelHandlerContext ctx, ByteBuf in) throws Exception {
        ByteBuf frame = (ByteBuf) super.decode(ctx, in);
        if (frame == null) {
            return null;
        }
        try {
            long startTime = System.nanoTime();
            byte[] bytes = ByteBufUtil.getBytes(frame);
            RPCMessage msg = JSON.parseObject(bytes, 0, bytes.length, StandardCharsets.UTF_8, RPCMessage.class,
                    parserConfig, null, JSON.DEFAULT_PARSER_FEATURE);
            performMonitor.record("fastjson.decode", startTime);
            return msg;
        } finally {
            // The frame is released even when parsing throws.
            frame.release();
        }
    }
}
