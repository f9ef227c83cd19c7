/*
 * Holds the spell wheel slot list, the selected entry and an acknowledgement number. send reads
 * slots and selection from the player's SpellData attachment and sends them to that same player.
 * On the client, a queued task pushes them into SpellWheelLoadout. The compact constructor runs on
 * both the send and decode paths, so its checks also apply to received bytes.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.SpellWheelLoadout;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.spell.SpellWheel;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 → 客户端:同步法术轮盘槽位、当前选择与确认序号。
 *
 * <p>槽位在构造时经 {@link SpellWheel.Snapshot} 规范化；客户端仅在包来自当前连接时应用。
 */
public record SSpellWheelPayload(List<String> slots, String selected, int acknowledged) implements CustomPacketPayload {
    public SSpellWheelPayload {
        // Only slots is replaced by the snapshot's version; selected keeps the value that was
        // passed in.
        SpellWheel.Snapshot snapshot = new SpellWheel.Snapshot(slots, selected);
        slots = snapshot.slots();
        // Checked after the snapshot is built. A negative varint from the wire makes decoding
        // throw here, so every constructed payload has acknowledged of zero or more.
        if (acknowledged < 0) {
            throw new IllegalArgumentException("轮盘确认序号非法");
        }
    }

    public static final CustomPacketPayload.Type<SSpellWheelPayload> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "spell_wheel_state"));
    /**
     * Up to 12 slot strings, each at most 128 characters; selected uses the same per-string limit.
     */
    public static final StreamCodec<ByteBuf, List<String>> SLOTS_CODEC = ByteBufCodecs.stringUtf8(128).apply(ByteBufCodecs.list(12));
    public static final StreamCodec<ByteBuf, SSpellWheelPayload> STREAM_CODEC = StreamCodec.composite(SLOTS_CODEC, SSpellWheelPayload::slots, ByteBufCodecs.stringUtf8(128), SSpellWheelPayload::selected, ByteBufCodecs.VAR_INT, SSpellWheelPayload::acknowledged, SSpellWheelPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }

    public static void send(ServerPlayer player, int acknowledged) {
        SpellData data = player.getData(SpellData.DATA);
        PacketDistributor.sendToPlayer(player, new SSpellWheelPayload(data.wheelSlots(), data.wheelSelection(), acknowledged));
    }

    public static void handle(SSpellWheelPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> ClientHandler.apply(payload, ctx));
    }

    private static final class ClientHandler {
        static void apply(SSpellWheelPayload payload, IPayloadContext context) {
            ClientPacketListener listener = Minecraft.getInstance().getConnection();
            // Drops the payload when there is no client connection, or when it came over a
            // connection other than the current one, compared by identity.
            if (listener == null || listener.getConnection() != context.connection()) {
                return;
            }
            SpellWheelLoadout.applySnapshot(payload.slots(), payload.selected(), payload.acknowledged());
        }
    }
}
