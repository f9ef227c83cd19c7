/*
 * Sends the amber box contents from server to client as each slot's stack plus a lock bitmask. On
 * the client thread, the handler passes them to YearsAmberClientCache only if the packet's
 * connection is still the live one.
 */
package com.dalbenia.edenpower.network;

import com.dalbenia.edenpower.impl.client.YearsAmberClientCache;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 【S2C】岁琥珀盒内容 + 已锁定槽位掩码同步。
 *
 * @param items      盒内物品完整列表，索引即槽位
 * @param lockedMask 已锁定槽位掩码，bit {@code i} == 1 表示槽 i 已锁定
 */
public record SYearsAmberPayload(
        List<ItemStack> items,
        int lockedMask
) implements CustomPacketPayload {

    public static final Type<SYearsAmberPayload> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("eden_power", "years_amber_box"));

    /**
     * Items are written before the mask. The optional-list codec lets empty stacks travel, so list
     * positions stay aligned with slot numbers.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SYearsAmberPayload> STREAM_CODEC = StreamCodec.composite(
            ItemStack.OPTIONAL_LIST_STREAM_CODEC,
            SYearsAmberPayload::items,
            net.minecraft.network.codec.ByteBufCodecs.VAR_INT,
            SYearsAmberPayload::lockedMask,
            SYearsAmberPayload::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SYearsAmberPayload payload, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            var connection = Minecraft.getInstance().getConnection();
            // Drops the snapshot when there is no live connection or when the packet arrived on a
            // connection other than the current one.
            if (connection == null || connection.getConnection() != ctx.connection()) {
                return;
            }
            // A mask of 5 (binary 101) marks slots 0 and 2 as locked. Because the mask is an int,
            // it can flag only slots 0 to 31.
            YearsAmberClientCache.apply(payload.items(), payload.lockedMask());
        });
    }
}
