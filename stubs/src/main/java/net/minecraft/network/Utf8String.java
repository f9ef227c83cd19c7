// Stand-in for Minecraft's Utf8String: only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import java.nio.charset.StandardCharsets;

public final class Utf8String {
    private Utf8String() {}

    public static String read(ByteBuf buf, int maxChars) {
        int len = VarInt.read(buf);
        // Length errors here throw IllegalArgumentException, and so does the size check in write;
        // Minecraft's Utf8String throws Netty's DecoderException on read and EncoderException on
        // write.
        if (len > maxChars * 3) throw new IllegalArgumentException("String of " + len + " bytes, over the limit of " + maxChars * 3);
        if (len < 0) throw new IllegalArgumentException("String length below zero: " + len);
        if (len > buf.readableBytes()) throw new IllegalArgumentException("String needs " + len + " bytes, only " + buf.readableBytes() + " are left");
        String s = buf.toString(buf.readerIndex(), len, StandardCharsets.UTF_8);
        buf.readerIndex(buf.readerIndex() + len);
        if (s.length() > maxChars) throw new IllegalArgumentException("String of " + s.length() + " characters, over the limit of " + maxChars);
        return s;
    }

    public static void write(ByteBuf buf, CharSequence s, int maxChars) {
        if (s.length() > maxChars) throw new IllegalArgumentException("String too big (was " + s.length() + " characters, max " + maxChars + ")");
        byte[] bytes = s.toString().getBytes(StandardCharsets.UTF_8);
        VarInt.write(buf, bytes.length);
        buf.writeBytes(bytes);
    }
}
