/*
 * Turns a ContainmentLedger into a byte array and back. encode writes a magic number, the version
 * and the record count, then each record's fields in a fixed order. decode reads them in the same
 * order and reports any deviation as an IOException: a wrong header, a count outside 0 to 16384, a
 * boolean byte other than 0 or 1, an unknown phase name, or bytes left over. Both directions
 * enforce MAX_BYTES.
 */
package com.dalbenia.edenpower.inventory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Binary format of the containment index (version 2), limited to
 * {@link #MAX_BYTES}.
 */
public final class ContainmentCodec {
    private static final int MAGIC = 0x434E5432;
    private static final int VERSION = 2;
    public static final int MAX_BYTES = 8 * 1024 * 1024;

    private ContainmentCodec() {
    }

    public static byte[] encode(ContainmentLedger ledger) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(buffer)) {
            out.writeInt(MAGIC);
            out.writeInt(VERSION);
            // Each record takes at least 86 bytes (78 fixed plus four 2-byte string length
            // prefixes), and 16 more when a release operation is present.
            out.writeInt(ledger.records().size());
            for (ContainmentLedger.Summary record : ledger.records()) {
                uuid(out, record.record());
                uuid(out, record.owner());
                uuid(out, record.entity());
                // writeUTF throws UTFDataFormatException, an IOException, when a string encodes to
                // more than 65535 bytes.
                out.writeUTF(record.type());
                out.writeInt(record.slot());
                out.writeUTF(record.name());
                out.writeFloat(record.health());
                out.writeFloat(record.maximumHealth());
                out.writeBoolean(record.survival());
                uuid(out, record.captureOperation());
                out.writeBoolean(record.releaseOperation() != null);
                if (record.releaseOperation() != null) {
                    uuid(out, record.releaseOperation());
                }
                // Stored by constant name, so renaming a Phase constant makes previously encoded
                // data fail to decode.
                out.writeUTF(record.phase().name());
                out.writeUTF(record.note());
            }
        }
        // The limit is checked only after the whole ledger has been serialised into memory.
        if (buffer.size() > MAX_BYTES) {
            throw new IOException("收容索引字节预算已满");
        }
        return buffer.toByteArray();
    }

    public static ContainmentLedger decode(byte[] data) throws IOException {
        // Null input yields an empty ledger rather than an error.
        if (data == null) return new ContainmentLedger(List.of());
        if (data.length > MAX_BYTES) {
            throw new IOException("收容索引超出字节预算");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(data))) {
            if (in.readInt() != MAGIC || in.readInt() != VERSION) {
                throw new IOException("不支持的收容索引版本");
            }
            int count = in.readInt();
            if (count < 0 || count > 16384) {
                throw new IOException("收容索引数量非法");
            }
            // Not presized from the declared count; a count larger than the data provides fails
            // with EOFException once the bytes run out.
            ArrayList<ContainmentLedger.Summary> records = new ArrayList<>();
            for (int i = 0; i < count; i++) {
                UUID id = uuid(in);
                UUID owner = uuid(in);
                UUID entity = uuid(in);
                String type = in.readUTF();
                int slot = in.readInt();
                String name = in.readUTF();
                float health = in.readFloat();
                float max = in.readFloat();
                // Goes through bool rather than readBoolean, which would accept any non-zero byte
                // as true.
                boolean survival = bool(in);
                UUID capture = uuid(in);
                UUID release = bool(in) ? uuid(in) : null;
                ContainmentLedger.Phase phase =
                    ContainmentLedger.Phase.valueOf(in.readUTF());
                String note = in.readUTF();
                records.add(new ContainmentLedger.Summary(id, owner, entity, type,
                    slot, name, health, max, survival, capture, release, phase, note));
            }
            // available is exact for an in-memory stream, so any bytes after the last record are
            // rejected.
            if (in.available() != 0) throw new IOException("收容索引尾部数据非法");
            return new ContainmentLedger(records);
        } catch (IllegalArgumentException | NullPointerException exception) {
            throw new IOException("收容索引损坏", exception);
        }
    }

    private static boolean bool(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        if (value > 1) throw new IOException("收容布尔值非法");
        return value == 1;
    }

    private static UUID uuid(DataInputStream in) throws IOException {
        return new UUID(in.readLong(), in.readLong());
    }

    private static void uuid(DataOutputStream out, UUID id) throws IOException {
        out.writeLong(id.getMostSignificantBits());
        out.writeLong(id.getLeastSignificantBits());
    }
}
