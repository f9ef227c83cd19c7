/*
 * Sends the client the whole identity projection: the current profession, per-identity journals,
 * journal times, journal details and proficiency. All five go to IdentityProjection.apply on the
 * main thread. The codec is built from nested capped map and list codecs, and the two shorter
 * constructors fill the missing maps with empty ones.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.identity.client.IdentityProjection;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record IdentitySyncPayload(
        String profession,
        Map<String, List<String>> journals,
        Map<String, Map<String, Long>> journalTimes,
        Map<String, Map<String, List<String>>> journalDetails,
        Map<String, Integer> proficiency
) implements CustomPacketPayload {

    public static final Type<IdentitySyncPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "identity_sync_payload"));
    /**
     * Outer maps hold at most 32 identities, journal lists and inner maps 256 rows, detail lists
     * 64 strings, and each id 128 characters. A size over its cap makes the codec throw.
     */
    private static final int MAX_IDENTITIES = 32;
    private static final int MAX_JOURNAL_ROWS = 256;
    private static final int MAX_DETAILS = 64;
    private static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(128);
    private static final StreamCodec<ByteBuf, Map<String, Long>> TIMES =
            ByteBufCodecs.map(HashMap::new, ID, ByteBufCodecs.VAR_LONG, MAX_JOURNAL_ROWS);
    /**
     * At the caps, a details map can carry 32 × 256 × 64 = 524,288 strings, each up to 128
     * characters.
     */
    private static final StreamCodec<ByteBuf, Map<String, List<String>>> DETAILS =
            ByteBufCodecs.map(HashMap::new, ID, ID.apply(ByteBufCodecs.list(MAX_DETAILS)), MAX_JOURNAL_ROWS);

    /**
     * Decoded maps are HashMaps, while the convenience constructors pass immutable Map.of()
     * instances; both encode the same way.
     */
    public static final StreamCodec<ByteBuf, IdentitySyncPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.stringUtf8(64), IdentitySyncPayload::profession,
            ByteBufCodecs.map(HashMap::new, ID, ID.apply(ByteBufCodecs.list(MAX_JOURNAL_ROWS)),
                    MAX_IDENTITIES), IdentitySyncPayload::journals,
            ByteBufCodecs.map(HashMap::new, ID, TIMES, MAX_IDENTITIES),
            IdentitySyncPayload::journalTimes,
            ByteBufCodecs.map(HashMap::new, ID, DETAILS, MAX_IDENTITIES),
            IdentitySyncPayload::journalDetails,
            ByteBufCodecs.map(HashMap::new, ID, ByteBufCodecs.VAR_INT, MAX_IDENTITIES),
            IdentitySyncPayload::proficiency,
            IdentitySyncPayload::new
    );

    public IdentitySyncPayload(String profession) {
        this(profession, Map.of(), Map.of(), Map.of(), Map.of());
    }

    public IdentitySyncPayload(String profession, Map<String, List<String>> journals) {
        this(profession, journals, Map.of(), Map.of(), Map.of());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(IdentitySyncPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> IdentityProjection.apply(payload.profession(), payload.journals(),
                payload.journalTimes(), payload.journalDetails(), payload.proficiency()));
    }
}
