// Stand-in for Minecraft's Utf8String: only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf buf, int maxChars) {
        int len = VarInt.read(buf);
        if (len > maxChars * 3) throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + len + " > " + maxChars * 3 + ")");
        if (len < 0) throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        if (len > buf.readableBytes()) throw new IllegalArgumentException("Not enough bytes in buffer, expected " + len + ", but got " + buf.readableBytes());
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + len);
        if (s.length() > maxChars) throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + s.length() + " > " + maxChars + ")");
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxChars) {
        if (s.length() > maxChars) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxChars + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
