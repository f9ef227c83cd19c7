/*
 * Server-to-client snapshot of proficiency points for every active skill, as an id-to-points map.
 * The map travels through SpellProjectionWire's counters codec. The compact constructor replaces
 * it with the result of SpellProjectionRules.counters. On the client, a nested handler checks that
 * the packet came over the current connection and hands the whole map to
 * SpellProjection.proficiencies.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.spell.SpellProjectionWire;
import com.dalbenia.edenpower.spell.SpellProjectionRules;
import com.dalbenia.edenpower.spell.client.SpellProjection;

import io.netty.buffer.ByteBuf;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Full active-skill proficiency snapshot.
 */
public record SActiveSkillProficiencySnapshotPayload(
        Map<String, Integer> points) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SActiveSkillProficiencySnapshotPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "active_skill_proficiency_snapshot"));

    public static final StreamCodec<ByteBuf, SActiveSkillProficiencySnapshotPayload> STREAM_CODEC = StreamCodec.composite(
            SpellProjectionWire.COUNTERS, SActiveSkillProficiencySnapshotPayload::points,
            SActiveSkillProficiencySnapshotPayload::new
    );

    public SActiveSkillProficiencySnapshotPayload {
        // Reassigning the parameter means the record stores whatever map counters returns, not the
        // caller's map.
        points = SpellProjectionRules.counters(points);
    }

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SActiveSkillProficiencySnapshotPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientHandler.apply(payload, context));
    }

    private static final class ClientHandler {
        /**
         * Kept in a nested class so the client classes load only when a packet is actually
         * applied. A null or mismatched connection drops the snapshot.
         */
        static void apply(SActiveSkillProficiencySnapshotPayload payload, IPayloadContext context) {
            var connection = Minecraft.getInstance().getConnection();
            if (connection == null || connection.getConnection() != context.connection()) return;
            SpellProjection.proficiencies(payload.points());
        }
    }
}
