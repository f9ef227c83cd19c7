/*
 * Sends the full item list of the cosmic sleeve box from server to client. The client stores it in
 * the sleeve client cache on the main thread, but only when the packet arrived through the
 * client's current connection.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.CosmicSleeveClientCache;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 服务端 -> 客户端：同步宇宙袖箱已存物品列表。
 *
 * @param items 箱内物品列表
 */
public record SCosmicSleevePayload(List<ItemStack> items) implements CustomPacketPayload {

    public static final Type<SCosmicSleevePayload> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "cosmic_sleeve_box"));

    /**
     * The optional-stack list codec allows empty stacks in the list and keeps their positions. It
     * needs a registry-aware buffer to encode item data.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SCosmicSleevePayload> STREAM_CODEC =
            StreamCodec.composite(
                    ItemStack.OPTIONAL_LIST_STREAM_CODEC, SCosmicSleevePayload::items,
                    SCosmicSleevePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SCosmicSleevePayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            ClientPacketListener connection = Minecraft.getInstance().getConnection();
            // If no connection exists, or it is not the one this packet came through, the list is
            // dropped and the cache keeps its previous contents.
            if (connection != null && connection.getConnection() == ctx.connection()) {
                CosmicSleeveClientCache.apply(payload.items());
            }
        });
    }
}
