/*
 * Generates a setter for Screen.title, where @Mutable permits writes to that final field, so the
 * mount screen's title can be replaced after construction.
 */
package com.dalbenia.edenpower.mixin;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * 驯马界面标题写入，对应 {@code Screen.title}。
 */
@Mixin(Screen.class)
public interface PetInventoryTitleAccessor {
    @Mutable
    @Accessor("title")
    void edenPower$setMountTitle(Component title);
}
