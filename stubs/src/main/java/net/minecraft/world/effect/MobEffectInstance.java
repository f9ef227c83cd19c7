// Stand-in for Minecraft's MobEffectInstance: only the members this project calls.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;

public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration;
    private int amplifier;
    private boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) {
        this(effect, duration, amplifier, false, true);
    }

    public MobEffectInstance(Holder<MobEffect> effect, int duration) {
        this(effect, duration, 0);
    }

    public MobEffectInstance(MobEffectInstance other) {
        this(other.effect, other.duration, other.amplifier, other.ambient, other.visible, other.showIcon);
    }

    public Holder<MobEffect> getEffect() { return effect; }
    public boolean is(Holder<MobEffect> other) { return effect.equals(other); }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }

    public boolean isInfiniteDuration() {
        return duration == INFINITE_DURATION;
    }

    /** Takes the stronger or longer of the two; true if anything changed. */
    public boolean update(MobEffectInstance other) {
        boolean changed = false;
        // In this stub the weaker effect is simply replaced; the game keeps a weaker but longer
        // effect as a hidden effect and falls back to it when the stronger one ends.
        if (other.amplifier > amplifier) {
            amplifier = other.amplifier;
            duration = other.duration;
            changed = true;
        } else if (other.amplifier == amplifier && (other.isInfiniteDuration() || !isInfiniteDuration() && other.duration > duration)) {
            duration = other.duration;
            changed = true;
        }
        if (other.ambient != ambient || other.visible != visible || other.showIcon != showIcon) {
            ambient = other.ambient;
            visible = other.visible;
            showIcon = other.showIcon;
            changed = true;
        }
        return changed;
    }

    /** One tick on the entity; false once the effect has run out. */
    public boolean tick(LivingEntity entity) {
        if (duration == 0) return false;
        // For an infinite effect this stub passes the duration, -1, where the game passes the
        // entity's tick count. Poison at amplifier 0 checks -1 % 25 == 0, which is false, so below
        // amplifier 5 an infinite poison never fires here.
        if (effect.value().shouldApplyEffectTickThisTick(duration, amplifier) && !effect.value().applyEffectTick(entity, amplifier)) {
            return false;
        }
        if (!isInfiniteDuration()) duration--;
        return duration != 0;
    }

    public CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        tag.putString("id", BuiltInRegistries.MOB_EFFECT.getKey(effect.value()).toString());
        tag.putByte("amplifier", (byte) amplifier);
        tag.putInt("duration", duration);
        tag.putBoolean("ambient", ambient);
        tag.putBoolean("show_particles", visible);
        tag.putBoolean("show_icon", showIcon);
        return tag;
    }

    public static MobEffectInstance load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null) return null;
        return BuiltInRegistries.MOB_EFFECT.getHolder(ResourceKey.create(Registries.MOB_EFFECT, id)).map(h -> new MobEffectInstance(h, tag.getInt("duration"),
                tag.getByte("amplifier"), tag.getBoolean("ambient"), tag.getBoolean("show_particles"),
                tag.getBoolean("show_icon"))).orElse(null);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MobEffectInstance i && i.effect.equals(effect) && i.duration == duration && i.amplifier == amplifier
                && i.ambient == ambient && i.visible == visible && i.showIcon == showIcon;
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(effect, duration, amplifier, ambient);
    }
}
