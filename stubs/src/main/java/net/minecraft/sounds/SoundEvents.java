// Stand-in for Minecraft's SoundEvents: only the members this project calls.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public final class SoundEvents {
    public static final SoundEvent AMETHYST_BLOCK_CHIME = register("block.amethyst_block.chime").value();
    public static final SoundEvent BREEZE_WHIRL = register("entity.breeze.whirl").value();
    public static final SoundEvent ENCHANTMENT_TABLE_USE = register("block.enchantment_table.use").value();
    public static final SoundEvent PLAYER_ATTACK_CRIT = register("entity.player.attack.crit").value();
    public static final SoundEvent PLAYER_LEVELUP = register("entity.player.levelup").value();
    public static final SoundEvent SOUL_SAND_BREAK = register("block.soul_sand.break").value();
    public static final Holder.Reference<SoundEvent> GENERIC_EXPLODE = register("entity.generic.explode");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_BIT = register("block.note_block.bit");
    public static final Holder.Reference<SoundEvent> SOUL_ESCAPE = register("particle.soul_escape");
    public static final Holder.Reference<SoundEvent> TRIDENT_THROW = register("item.trident.throw");

    private SoundEvents() {}

    private static Holder.Reference<SoundEvent> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.SOUND_EVENT.register(ResourceKey.create(BuiltInRegistries.SOUND_EVENT.key(), id), SoundEvent.createVariableRangeEvent(id));
    }
}
