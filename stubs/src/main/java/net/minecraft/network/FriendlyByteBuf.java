// Stand-in for Minecraft's FriendlyByteBuf: only the members this project calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.UUID;
import java.util.function.IntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.network.codec.StreamDecoder;
import net.minecraft.network.codec.StreamEncoder;
import net.minecraft.resources.ResourceLocation;

/** A ByteBuf that hands every plain call on to the buffer it wraps, plus Minecraft's helpers. */
public class FriendlyByteBuf extends ByteBuf {
    private final ByteBuf buf;

    public FriendlyByteBuf(ByteBuf buf) {
        this.buf = buf;
    }

    public int readVarInt() { return VarInt.read(buf); }
    public FriendlyByteBuf writeVarInt(int v) { VarInt.write(buf, v); return this; }
    public long readVarLong() { return VarLong.read(buf); }
    public FriendlyByteBuf writeVarLong(long v) { VarLong.write(buf, v); return this; }
    public String readUtf() { return readUtf(32767); }
    public String readUtf(int maxChars) { return Utf8String.read(buf, maxChars); }
    public FriendlyByteBuf writeUtf(String s) { return writeUtf(s, 32767); }
    public FriendlyByteBuf writeUtf(String s, int maxChars) { Utf8String.write(buf, s, maxChars); return this; }
    public UUID readUUID() { return new UUID(buf.readLong(), buf.readLong()); }
    public FriendlyByteBuf writeUUID(UUID id) { buf.writeLong(id.getMostSignificantBits()); buf.writeLong(id.getLeastSignificantBits()); return this; }
    public ResourceLocation readResourceLocation() { return ResourceLocation.parse(readUtf(32767)); }
    public FriendlyByteBuf writeResourceLocation(ResourceLocation id) { return writeUtf(id.toString()); }
    public <T extends Enum<T>> T readEnum(Class<T> type) { return type.getEnumConstants()[readVarInt()]; }
    public FriendlyByteBuf writeEnum(Enum<?> value) { return writeVarInt(value.ordinal()); }

    public CompoundTag readNbt() {
        try {
            Tag tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), NbtAccounter.create(2097152L));
            if (tag instanceof CompoundTag || tag.getId() == Tag.TAG_END) return tag instanceof CompoundTag c ? c : null;
            // Throws IllegalArgumentException here and below; Minecraft reports both failures with
            // Netty codec exceptions instead.
            throw new IllegalArgumentException("Not a compound tag: " + tag);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public FriendlyByteBuf writeNbt(Tag tag) {
        try {
            if (tag == null) buf.writeByte(Tag.TAG_END);
            else NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
        } catch (IOException e) {
            // Minecraft throws Netty's EncoderException here instead of IllegalArgumentException.
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    public <T, C extends Collection<T>> C readCollection(IntFunction<C> factory, StreamDecoder<? super FriendlyByteBuf, T> reader) {
        int n = readVarInt();
        C c = factory.apply(n);
        for (int i = 0; i < n; i++) c.add(reader.decode(this));
        return c;
    }

    public <T> void writeCollection(Collection<T> c, StreamEncoder<? super FriendlyByteBuf, T> writer) {
        writeVarInt(c.size());
        for (T t : c) writer.encode(this, t);
    }

	@Override public int capacity() { return buf.capacity(); }
	@Override public ByteBuf capacity(int a0) { return buf.capacity(a0); }
	@Override public int maxCapacity() { return buf.maxCapacity(); }
	@Override public ByteBufAllocator alloc() { return buf.alloc(); }
	@Override public java.nio.ByteOrder order() { return buf.order(); }
	@Override public ByteBuf order(java.nio.ByteOrder a0) { return buf.order(a0); }
	@Override public ByteBuf unwrap() { return buf.unwrap(); }
	@Override public boolean isDirect() { return buf.isDirect(); }
	@Override public boolean isReadOnly() { return buf.isReadOnly(); }
	@Override public ByteBuf asReadOnly() { return buf.asReadOnly(); }
	@Override public int readerIndex() { return buf.readerIndex(); }
	@Override public ByteBuf readerIndex(int a0) { return buf.readerIndex(a0); }
	@Override public int writerIndex() { return buf.writerIndex(); }
	@Override public ByteBuf writerIndex(int a0) { return buf.writerIndex(a0); }
	@Override public ByteBuf setIndex(int a0, int a1) { return buf.setIndex(a0, a1); }
	@Override public int readableBytes() { return buf.readableBytes(); }
	@Override public int writableBytes() { return buf.writableBytes(); }
	@Override public int maxWritableBytes() { return buf.maxWritableBytes(); }
	@Override public boolean isReadable() { return buf.isReadable(); }
	@Override public boolean isReadable(int a0) { return buf.isReadable(a0); }
	@Override public boolean isWritable() { return buf.isWritable(); }
	@Override public boolean isWritable(int a0) { return buf.isWritable(a0); }
	@Override public ByteBuf clear() { return buf.clear(); }
	@Override public ByteBuf markReaderIndex() { return buf.markReaderIndex(); }
	@Override public ByteBuf resetReaderIndex() { return buf.resetReaderIndex(); }
	@Override public ByteBuf markWriterIndex() { return buf.markWriterIndex(); }
	@Override public ByteBuf resetWriterIndex() { return buf.resetWriterIndex(); }
	@Override public ByteBuf discardReadBytes() { return buf.discardReadBytes(); }
	@Override public ByteBuf discardSomeReadBytes() { return buf.discardSomeReadBytes(); }
	@Override public ByteBuf ensureWritable(int a0) { return buf.ensureWritable(a0); }
	@Override public int ensureWritable(int a0, boolean a1) { return buf.ensureWritable(a0, a1); }
	@Override public boolean getBoolean(int a0) { return buf.getBoolean(a0); }
	@Override public byte getByte(int a0) { return buf.getByte(a0); }
	@Override public short getUnsignedByte(int a0) { return buf.getUnsignedByte(a0); }
	@Override public short getShort(int a0) { return buf.getShort(a0); }
	@Override public short getShortLE(int a0) { return buf.getShortLE(a0); }
	@Override public int getUnsignedShort(int a0) { return buf.getUnsignedShort(a0); }
	@Override public int getUnsignedShortLE(int a0) { return buf.getUnsignedShortLE(a0); }
	@Override public int getMedium(int a0) { return buf.getMedium(a0); }
	@Override public int getMediumLE(int a0) { return buf.getMediumLE(a0); }
	@Override public int getUnsignedMedium(int a0) { return buf.getUnsignedMedium(a0); }
	@Override public int getUnsignedMediumLE(int a0) { return buf.getUnsignedMediumLE(a0); }
	@Override public int getInt(int a0) { return buf.getInt(a0); }
	@Override public int getIntLE(int a0) { return buf.getIntLE(a0); }
	@Override public long getUnsignedInt(int a0) { return buf.getUnsignedInt(a0); }
	@Override public long getUnsignedIntLE(int a0) { return buf.getUnsignedIntLE(a0); }
	@Override public long getLong(int a0) { return buf.getLong(a0); }
	@Override public long getLongLE(int a0) { return buf.getLongLE(a0); }
	@Override public char getChar(int a0) { return buf.getChar(a0); }
	@Override public float getFloat(int a0) { return buf.getFloat(a0); }
	@Override public double getDouble(int a0) { return buf.getDouble(a0); }
	@Override public ByteBuf getBytes(int a0, ByteBuf a1) { return buf.getBytes(a0, a1); }
	@Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2) { return buf.getBytes(a0, a1, a2); }
	@Override public ByteBuf getBytes(int a0, ByteBuf a1, int a2, int a3) { return buf.getBytes(a0, a1, a2, a3); }
	@Override public ByteBuf getBytes(int a0, byte[] a1) { return buf.getBytes(a0, a1); }
	@Override public ByteBuf getBytes(int a0, byte[] a1, int a2, int a3) { return buf.getBytes(a0, a1, a2, a3); }
	@Override public ByteBuf getBytes(int a0, java.nio.ByteBuffer a1) { return buf.getBytes(a0, a1); }
	@Override public ByteBuf getBytes(int a0, java.io.OutputStream a1, int a2) throws java.io.IOException { return buf.getBytes(a0, a1, a2); }
	@Override public int getBytes(int a0, java.nio.channels.GatheringByteChannel a1, int a2) throws java.io.IOException { return buf.getBytes(a0, a1, a2); }
	@Override public int getBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return buf.getBytes(a0, a1, a2, a3); }
	@Override public CharSequence getCharSequence(int a0, int a1, java.nio.charset.Charset a2) { return buf.getCharSequence(a0, a1, a2); }
	@Override public ByteBuf setBoolean(int a0, boolean a1) { return buf.setBoolean(a0, a1); }
	@Override public ByteBuf setByte(int a0, int a1) { return buf.setByte(a0, a1); }
	@Override public ByteBuf setShort(int a0, int a1) { return buf.setShort(a0, a1); }
	@Override public ByteBuf setShortLE(int a0, int a1) { return buf.setShortLE(a0, a1); }
	@Override public ByteBuf setMedium(int a0, int a1) { return buf.setMedium(a0, a1); }
	@Override public ByteBuf setMediumLE(int a0, int a1) { return buf.setMediumLE(a0, a1); }
	@Override public ByteBuf setInt(int a0, int a1) { return buf.setInt(a0, a1); }
	@Override public ByteBuf setIntLE(int a0, int a1) { return buf.setIntLE(a0, a1); }
	@Override public ByteBuf setLong(int a0, long a1) { return buf.setLong(a0, a1); }
	@Override public ByteBuf setLongLE(int a0, long a1) { return buf.setLongLE(a0, a1); }
	@Override public ByteBuf setChar(int a0, int a1) { return buf.setChar(a0, a1); }
	@Override public ByteBuf setFloat(int a0, float a1) { return buf.setFloat(a0, a1); }
	@Override public ByteBuf setDouble(int a0, double a1) { return buf.setDouble(a0, a1); }
	@Override public ByteBuf setBytes(int a0, ByteBuf a1) { return buf.setBytes(a0, a1); }
	@Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2) { return buf.setBytes(a0, a1, a2); }
	@Override public ByteBuf setBytes(int a0, ByteBuf a1, int a2, int a3) { return buf.setBytes(a0, a1, a2, a3); }
	@Override public ByteBuf setBytes(int a0, byte[] a1) { return buf.setBytes(a0, a1); }
	@Override public ByteBuf setBytes(int a0, byte[] a1, int a2, int a3) { return buf.setBytes(a0, a1, a2, a3); }
	@Override public ByteBuf setBytes(int a0, java.nio.ByteBuffer a1) { return buf.setBytes(a0, a1); }
	@Override public int setBytes(int a0, java.io.InputStream a1, int a2) throws java.io.IOException { return buf.setBytes(a0, a1, a2); }
	@Override public int setBytes(int a0, java.nio.channels.ScatteringByteChannel a1, int a2) throws java.io.IOException { return buf.setBytes(a0, a1, a2); }
	@Override public int setBytes(int a0, java.nio.channels.FileChannel a1, long a2, int a3) throws java.io.IOException { return buf.setBytes(a0, a1, a2, a3); }
	@Override public ByteBuf setZero(int a0, int a1) { return buf.setZero(a0, a1); }
	@Override public int setCharSequence(int a0, CharSequence a1, java.nio.charset.Charset a2) { return buf.setCharSequence(a0, a1, a2); }
	@Override public boolean readBoolean() { return buf.readBoolean(); }
	@Override public byte readByte() { return buf.readByte(); }
	@Override public short readUnsignedByte() { return buf.readUnsignedByte(); }
	@Override public short readShort() { return buf.readShort(); }
	@Override public short readShortLE() { return buf.readShortLE(); }
	@Override public int readUnsignedShort() { return buf.readUnsignedShort(); }
	@Override public int readUnsignedShortLE() { return buf.readUnsignedShortLE(); }
	@Override public int readMedium() { return buf.readMedium(); }
	@Override public int readMediumLE() { return buf.readMediumLE(); }
	@Override public int readUnsignedMedium() { return buf.readUnsignedMedium(); }
	@Override public int readUnsignedMediumLE() { return buf.readUnsignedMediumLE(); }
	@Override public int readInt() { return buf.readInt(); }
	@Override public int readIntLE() { return buf.readIntLE(); }
	@Override public long readUnsignedInt() { return buf.readUnsignedInt(); }
	@Override public long readUnsignedIntLE() { return buf.readUnsignedIntLE(); }
	@Override public long readLong() { return buf.readLong(); }
	@Override public long readLongLE() { return buf.readLongLE(); }
	@Override public char readChar() { return buf.readChar(); }
	@Override public float readFloat() { return buf.readFloat(); }
	@Override public double readDouble() { return buf.readDouble(); }
	@Override public ByteBuf readBytes(int a0) { return buf.readBytes(a0); }
	@Override public ByteBuf readSlice(int a0) { return buf.readSlice(a0); }
	@Override public ByteBuf readRetainedSlice(int a0) { return buf.readRetainedSlice(a0); }
	@Override public ByteBuf readBytes(ByteBuf a0) { return buf.readBytes(a0); }
	@Override public ByteBuf readBytes(ByteBuf a0, int a1) { return buf.readBytes(a0, a1); }
	@Override public ByteBuf readBytes(ByteBuf a0, int a1, int a2) { return buf.readBytes(a0, a1, a2); }
	@Override public ByteBuf readBytes(byte[] a0) { return buf.readBytes(a0); }
	@Override public ByteBuf readBytes(byte[] a0, int a1, int a2) { return buf.readBytes(a0, a1, a2); }
	@Override public ByteBuf readBytes(java.nio.ByteBuffer a0) { return buf.readBytes(a0); }
	@Override public ByteBuf readBytes(java.io.OutputStream a0, int a1) throws java.io.IOException { return buf.readBytes(a0, a1); }
	@Override public int readBytes(java.nio.channels.GatheringByteChannel a0, int a1) throws java.io.IOException { return buf.readBytes(a0, a1); }
	@Override public CharSequence readCharSequence(int a0, java.nio.charset.Charset a1) { return buf.readCharSequence(a0, a1); }
	@Override public int readBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return buf.readBytes(a0, a1, a2); }
	@Override public ByteBuf skipBytes(int a0) { return buf.skipBytes(a0); }
	@Override public ByteBuf writeBoolean(boolean a0) { return buf.writeBoolean(a0); }
	@Override public ByteBuf writeByte(int a0) { return buf.writeByte(a0); }
	@Override public ByteBuf writeShort(int a0) { return buf.writeShort(a0); }
	@Override public ByteBuf writeShortLE(int a0) { return buf.writeShortLE(a0); }
	@Override public ByteBuf writeMedium(int a0) { return buf.writeMedium(a0); }
	@Override public ByteBuf writeMediumLE(int a0) { return buf.writeMediumLE(a0); }
	@Override public ByteBuf writeInt(int a0) { return buf.writeInt(a0); }
	@Override public ByteBuf writeIntLE(int a0) { return buf.writeIntLE(a0); }
	@Override public ByteBuf writeLong(long a0) { return buf.writeLong(a0); }
	@Override public ByteBuf writeLongLE(long a0) { return buf.writeLongLE(a0); }
	@Override public ByteBuf writeChar(int a0) { return buf.writeChar(a0); }
	@Override public ByteBuf writeFloat(float a0) { return buf.writeFloat(a0); }
	@Override public ByteBuf writeDouble(double a0) { return buf.writeDouble(a0); }
	@Override public ByteBuf writeBytes(ByteBuf a0) { return buf.writeBytes(a0); }
	@Override public ByteBuf writeBytes(ByteBuf a0, int a1) { return buf.writeBytes(a0, a1); }
	@Override public ByteBuf writeBytes(ByteBuf a0, int a1, int a2) { return buf.writeBytes(a0, a1, a2); }
	@Override public ByteBuf writeBytes(byte[] a0) { return buf.writeBytes(a0); }
	@Override public ByteBuf writeBytes(byte[] a0, int a1, int a2) { return buf.writeBytes(a0, a1, a2); }
	@Override public ByteBuf writeBytes(java.nio.ByteBuffer a0) { return buf.writeBytes(a0); }
	@Override public int writeBytes(java.io.InputStream a0, int a1) throws java.io.IOException { return buf.writeBytes(a0, a1); }
	@Override public int writeBytes(java.nio.channels.ScatteringByteChannel a0, int a1) throws java.io.IOException { return buf.writeBytes(a0, a1); }
	@Override public int writeBytes(java.nio.channels.FileChannel a0, long a1, int a2) throws java.io.IOException { return buf.writeBytes(a0, a1, a2); }
	@Override public ByteBuf writeZero(int a0) { return buf.writeZero(a0); }
	@Override public int writeCharSequence(CharSequence a0, java.nio.charset.Charset a1) { return buf.writeCharSequence(a0, a1); }
	@Override public int indexOf(int a0, int a1, byte a2) { return buf.indexOf(a0, a1, a2); }
	@Override public int bytesBefore(byte a0) { return buf.bytesBefore(a0); }
	@Override public int bytesBefore(int a0, byte a1) { return buf.bytesBefore(a0, a1); }
	@Override public int bytesBefore(int a0, int a1, byte a2) { return buf.bytesBefore(a0, a1, a2); }
	@Override public int forEachByte(io.netty.util.ByteProcessor a0) { return buf.forEachByte(a0); }
	@Override public int forEachByte(int a0, int a1, io.netty.util.ByteProcessor a2) { return buf.forEachByte(a0, a1, a2); }
	@Override public int forEachByteDesc(io.netty.util.ByteProcessor a0) { return buf.forEachByteDesc(a0); }
	@Override public int forEachByteDesc(int a0, int a1, io.netty.util.ByteProcessor a2) { return buf.forEachByteDesc(a0, a1, a2); }
	@Override public ByteBuf copy() { return buf.copy(); }
	@Override public ByteBuf copy(int a0, int a1) { return buf.copy(a0, a1); }
	@Override public ByteBuf slice() { return buf.slice(); }
	@Override public ByteBuf retainedSlice() { return buf.retainedSlice(); }
	@Override public ByteBuf slice(int a0, int a1) { return buf.slice(a0, a1); }
	@Override public ByteBuf retainedSlice(int a0, int a1) { return buf.retainedSlice(a0, a1); }
	@Override public ByteBuf duplicate() { return buf.duplicate(); }
	@Override public ByteBuf retainedDuplicate() { return buf.retainedDuplicate(); }
	@Override public int nioBufferCount() { return buf.nioBufferCount(); }
	@Override public java.nio.ByteBuffer nioBuffer() { return buf.nioBuffer(); }
	@Override public java.nio.ByteBuffer nioBuffer(int a0, int a1) { return buf.nioBuffer(a0, a1); }
	@Override public java.nio.ByteBuffer internalNioBuffer(int a0, int a1) { return buf.internalNioBuffer(a0, a1); }
	@Override public java.nio.ByteBuffer[] nioBuffers() { return buf.nioBuffers(); }
	@Override public java.nio.ByteBuffer[] nioBuffers(int a0, int a1) { return buf.nioBuffers(a0, a1); }
	@Override public boolean hasArray() { return buf.hasArray(); }
	@Override public byte[] array() { return buf.array(); }
	@Override public int arrayOffset() { return buf.arrayOffset(); }
	@Override public boolean hasMemoryAddress() { return buf.hasMemoryAddress(); }
	@Override public long memoryAddress() { return buf.memoryAddress(); }
	@Override public String toString(java.nio.charset.Charset a0) { return buf.toString(a0); }
	@Override public String toString(int a0, int a1, java.nio.charset.Charset a2) { return buf.toString(a0, a1, a2); }
	@Override public int hashCode() { return buf.hashCode(); }
	@Override public boolean equals(Object a0) { return buf.equals(a0); }
	@Override public int compareTo(ByteBuf a0) { return buf.compareTo(a0); }
	@Override public String toString() { return buf.toString(); }
	@Override public ByteBuf retain(int a0) { return buf.retain(a0); }
	@Override public ByteBuf retain() { return buf.retain(); }
	@Override public ByteBuf touch() { return buf.touch(); }
	@Override public ByteBuf touch(Object a0) { return buf.touch(a0); }
	@Override public int refCnt() { return buf.refCnt(); }
	@Override public boolean release() { return buf.release(); }
	@Override public boolean release(int a0) { return buf.release(a0); }

}
