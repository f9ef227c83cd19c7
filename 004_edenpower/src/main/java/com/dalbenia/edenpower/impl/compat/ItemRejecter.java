/*
 * Single-method predicate that callers use to veto pulling an item stack.
 */
package com.dalbenia.edenpower.impl.compat;

import net.minecraft.world.item.ItemStack;

/**
 * 物品禁入判定。返回 true 表示该物品不得被吸入。
 */
public interface ItemRejecter {
    boolean rejects(ItemStack stack);
}
