/*
 * Server-to-client sync of one active skill's proficiency points. The id and the count use
 * SpellProjectionWire's shared codecs. The compact constructor runs both through
 * SpellProjectionRules, so the same checks cover packets built on the server and packets decoded
 * from the wire. A nested client class ignores packets from anything other than the current
 * connection, then records the points in SpellProjection.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.spell.SpellProjectionWire;
import com.dalbenia.edenpower.spell.SpellProjectionRules;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import io.netty.buffer.ByteBuf;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Proficiency point sync for a single active skill.
 */
public record SActiveSkillProficiencyPayload(String id,
                                             int points) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillProficiencyPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_proficiency"));
    public static final StreamCodec<ByteBuf, SActiveSkillProficiencyPayload> STREAM_CODEC = StreamCodec.composite(
            SpellProjectionWire.ID, SActiveSkillProficiencyPayload::id,
            SpellProjectionWire.COUNT, SActiveSkillProficiencyPayload::points,
            SActiveSkillProficiencyPayload::new
    );

    /**
     * The return values of these checks are discarded, so they act only as guards and the fields
     * keep the values passed in.
     */
    public SActiveSkillProficiencyPayload {
        SpellProjectionRules.id(id);
        SpellProjectionRules.count(points);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillProficiencyPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    private static final class ClientHandler {
        static void apply(SActiveSkillProficiencyPayload payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            // As in the other client handlers here, a null connection or a packet queued from a
            // different connection is dropped before the points are stored.
            if (connection == null || connection.getConnection() != context.connection()) return;
            SpellProjection.proficiency(payload.id(), payload.points());
        }
    }
}
