/*
 * Sends a player's complete identity benefit view from server to client in one packet. The codec
 * writes the session UUID, three longs, the identity id, the cooldown map, the enabled ids, the
 * request sequence, the result name and the accepted flag, and decode reads them back in that
 * order. handle passes the rebuilt view to BenefitProjection on the main thread.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.identity.BenefitRequests;
import com.dalbenia.edenpower.identity.BenefitView;
import com.dalbenia.edenpower.identity.client.BenefitProjection;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 表示服务端身份福利视图的网络对象。 */
public record SIdentityBenefitsPayload(BenefitView view) implements CustomPacketPayload {
    public static final Type<SIdentityBenefitsPayload> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("eden_power", "identity_benefits"));
    /**
     * Every string id, including the result name, is limited to 64 characters.
     */
    private static final StreamCodec<ByteBuf, String> ID = ByteBufCodecs.stringUtf8(64);
    /**
     * Cooldowns travel as pairs of an id and a var-long, with at most 10 entries.
     */
    private static final StreamCodec<ByteBuf, Map<String, Long>> TIMES =
            ByteBufCodecs.map(HashMap::new, ID, ByteBufCodecs.VAR_LONG, 10);
    /**
     * Enabled ids travel as a list of at most 10. Encode copies the set into a list and decode
     * copies it back into a set, so their order is not kept.
     */
    private static final StreamCodec<ByteBuf, List<String>> IDS = ID.apply(ByteBufCodecs.list(10));
    public static final StreamCodec<ByteBuf, SIdentityBenefitsPayload> STREAM_CODEC = new StreamCodec<>() {

        @Override
        public SIdentityBenefitsPayload decode(ByteBuf b) {
            // The two longs are the most and least significant halves written by encode, which
            // rebuilds the same UUID.
            UUID session = new UUID(b.readLong(), b.readLong());
            // Java evaluates constructor arguments left to right, so this argument list is the
            // read order and must match the writes in encode field by field. The result travels as
            // its enum constant name, and a name with no matching constant makes valueOf throw and
            // fails the decode.
            return new SIdentityBenefitsPayload(new BenefitView(
                    session, b.readLong(), b.readLong(), b.readLong(), ID.decode(b),
                    TIMES.decode(b), Set.copyOf(IDS.decode(b)), b.readLong(),
                    BenefitRequests.Result.valueOf(ID.decode(b)), b.readBoolean()));
        }

        @Override
        public void encode(ByteBuf b, SIdentityBenefitsPayload packet) {
            BenefitView value = packet.view();
            b.writeLong(value.session().getMostSignificantBits());
            b.writeLong(value.session().getLeastSignificantBits());
            b.writeLong(value.next());
            b.writeLong(value.revision());
            b.writeLong(value.generation());
            ID.encode(b, value.identity());
            TIMES.encode(b, value.cooldowns());
            IDS.encode(b, List.copyOf(value.enabled()));
            b.writeLong(value.requestSequence());
            ID.encode(b, value.result().name());
            b.writeBoolean(value.accepted());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * 将完整视图交给主线程一次性提交。
     */
    public static void handle(SIdentityBenefitsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> BenefitProjection.apply(payload.view()));
    }
}
