/*
 * Asks the server to transfer, through the box, into hotbar slot slot or into the offhand. The
 * codec writes the slot as a var-int and the offhand flag as a boolean. The handler passes both to
 * YearsAmberEffect.transferWithBox on the main thread, for server players only.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** 经由匣子转移到快捷栏 {@code slot} 或副手。 */
public record CYearsAmberEquipPayload(int slot, boolean offhand) implements CustomPacketPayload {

    public static final CustomPacketPayload.Type<CYearsAmberEquipPayload> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "years_amber_equip"));

    /**
     * The entries' order (var-int slot, then boolean) fixes the wire layout and must match the
     * constructor's parameter order.
     */
    public static final StreamCodec<ByteBuf, CYearsAmberEquipPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CYearsAmberEquipPayload::slot,
            ByteBufCodecs.BOOL, CYearsAmberEquipPayload::offhand,
            CYearsAmberEquipPayload::new);

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CYearsAmberEquipPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                // The slot is not range-checked here and is still sent when offhand is true;
                // transferWithBox decides how to use the pair.
                YearsAmberEffect.transferWithBox(player, payload.slot(), payload.offhand());
            }
        });
    }
}
