/*
 * Sends the client's spell wheel layout and selected spell to the server. The slots are copied
 * into an immutable list and encoded with SSpellWheelPayload.SLOTS_CODEC, followed by the selected
 * id (at most 128 characters) and a sequence number. The handler replaces the wheel in the
 * player's SpellData attachment, passing a predicate that accepts an id only if
 * ActiveSkillRegistry contains it and the player has unlocked it. It then acknowledges the
 * sequence and calls JourneyService.checkSpells.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.journey.JourneyService;
import com.dalbenia.edenpower.impl.spell.ActiveSkillRegistry;
import com.dalbenia.edenpower.impl.spell.SpellData;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CSpellWheelPayload(List<String> slots, String selected, int sequence) implements CustomPacketPayload {

    /**
     * Copying makes the list immutable, which rejects a null list or null entries with an
     * exception.
     */
    public CSpellWheelPayload {
        slots = List.copyOf(slots);
    }

    public static final CustomPacketPayload.Type<CSpellWheelPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "spell_wheel_update"));

    public static final StreamCodec<ByteBuf, CSpellWheelPayload> STREAM_CODEC = StreamCodec.composite(
            SSpellWheelPayload.SLOTS_CODEC, CSpellWheelPayload::slots,
            ByteBufCodecs.stringUtf8(128), CSpellWheelPayload::selected,
            ByteBufCodecs.VAR_INT, CSpellWheelPayload::sequence,
            CSpellWheelPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CSpellWheelPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // A sequence of 0 or below is dropped with no replace and no acknowledgement.
            if (!(ctx.player() instanceof ServerPlayer player) || payload.sequence() <= 0) return;
            SpellData data = player.getData(SpellData.DATA);
            // The predicate reads unlock state from the same data object being updated; what
            // happens to rejected ids is decided by replaceWheel.
            data.replaceWheel(payload.slots(), payload.selected(), id ->
                    ActiveSkillRegistry.contains(id) && data.isActiveSkillUnlocked(id));
            // The wheel is replaced before the acknowledgement and before checkSpells, so both run
            // after the new layout is stored.
            SSpellWheelPayload.send(player, payload.sequence());
            JourneyService.checkSpells(player);
        });
    }
}
