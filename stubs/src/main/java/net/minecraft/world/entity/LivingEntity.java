// Stand-in for Minecraft's LivingEntity: only the members this project calls.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.UseAnim;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingEntityUseItemEvent;
import net.neoforged.neoforge.common.damagesource.DamageContainer;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.living.LivingDropsEvent;
import net.neoforged.neoforge.event.entity.living.LivingEquipmentChangeEvent;
import net.neoforged.neoforge.event.entity.living.LivingHealEvent;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingKnockBackEvent;
import net.neoforged.neoforge.event.entity.living.LivingShieldBlockEvent;
import net.neoforged.neoforge.event.entity.living.MobEffectEvent;

public abstract class LivingEntity extends Entity {
    private static final TagKey<DamageType> BYPASSES_ARMOR = TagKey.create(Registries.DAMAGE_TYPE, ResourceLocation.withDefaultNamespace("bypasses_armor"));
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private final AttributeMap attributes;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new HashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    private float absorption;
    private float lastHurt;
    protected boolean dead;
    private boolean jumping;
    private ItemStack useItem = ItemStack.EMPTY;
    private InteractionHand usedHand = InteractionHand.MAIN_HAND;
    private int useItemRemaining;
    public float yBodyRot, yBodyRotO, yHeadRot, yHeadRotO;
    public float xxa, yya, zza;
    public float attackAnim, oAttackAnim;
    public int hurtTime, deathTime, swingTime;
    public boolean swinging;
    public InteractionHand swingingArm;
    public final WalkAnimationState walkAnimation = new WalkAnimationState();

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type));
        this.health = getMaxHealth();
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        // Players go where their clients move them; every other body falls until blocks hold it up.
        if (!(this instanceof net.minecraft.world.entity.player.Player) && !isNoGravity() && !isPassenger() && !level().isClientSide()) fall();
        if (hurtTime > 0) hurtTime--;
        tickEffects();
        detectEquipmentUpdates();
        if (isUsingItem() && --useItemRemaining == 0 && !level().isClientSide()) {
            ItemStack used = useItem, copy = used.copy(), result = used.getItem().finishUsingItem(used, level(), this);
            NeoForge.EVENT_BUS.post(new LivingEntityUseItemEvent.Finish(this, copy, 0));
            if (result != used) setItemInHand(usedHand, result);
            stopUsingItem();
        }
        // The real entity also drops experience orbs when the death animation ends; here it is
        // only removed.
        if (isDeadOrDying() && ++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }

    // health and damage

    public float getHealth() { return health; }

    public void setHealth(float health) {
        this.health = Math.clamp(health, 0, getMaxHealth());
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public float getAbsorptionAmount() { return absorption; }

    public void setAbsorptionAmount(float amount) {
        absorption = Math.max(0, amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    public void heal(float amount) {
        LivingHealEvent event = NeoForge.EVENT_BUS.post(new LivingHealEvent(this, amount));
        if (!event.isCanceled() && event.getAmount() > 0 && health > 0) setHealth(health + event.getAmount());
    }

    /**
     * The damage pipeline: LivingIncomingDamageEvent may cancel or change the amount; a hit within the
     * invulnerable ticks only counts what exceeds the last one; absorption takes its share; then
     * LivingDamageEvent.Pre, the health loss, LivingDamageEvent.Post, and death at zero.
     */
    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || level().isClientSide() || isDeadOrDying()) return false;
        DamageContainer container = new DamageContainer(source, amount);
        if (NeoForge.EVENT_BUS.post(new LivingIncomingDamageEvent(this, container)).isCanceled()) return false;
        amount = container.getNewDamage();
        if (amount <= 0) return false;
        if (blocks(source)) {
            // The shield takes the hit; LivingShieldBlockEvent may change how much of it.
            container.setBlockedDamage(amount);
            NeoForge.EVENT_BUS.post(new LivingShieldBlockEvent(this, container));
            amount -= container.getBlockedDamage();
            if (!(amount > 0)) return false;
            container.setNewDamage(amount);
        }
        boolean fresh = true;
        // The real method skips this cooldown for damage in the bypasses_cooldown tag; here every
        // source is held back by it.
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            container.setNewDamage(amount - lastHurt);
            lastHurt = amount;
            fresh = false;
        } else {
            lastHurt = amount;
            invulnerableTime = container.getPostAttackInvulnerabilityTicks();
            hurtTime = 10;
        }
        actuallyHurt(source, container);
        hurtMarked = fresh;
        Vec3 from = source.getSourcePosition();
        if (fresh && from != null) knockback(0.4, from.x - getX(), from.z - getZ());
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** A blocking item (a shield) held up takes hits that come from in front. */
    private boolean blocks(DamageSource source) {
        Vec3 from = source.getSourcePosition();
        // The real check also lets damage in the bypasses_shield tag through, and only counts a
        // shield raised for a few ticks; here any raised blocking item counts at once.
        return from != null && isUsingItem() && useItem.getItem().getUseAnimation(useItem) == UseAnim.BLOCK
                && from.subtract(position()).dot(getViewVector(1)) > 0;
    }

    /** Armor, then the resistance effect, then absorption take their part; each step's modifiers may change it. */
    protected void actuallyHurt(DamageSource source, DamageContainer container) {
        float amount = container.getNewDamage();
        if (!source.is(BYPASSES_ARMOR)) {
            // Armor items lose no durability here, and the real step that reduces damage by
            // enchantment protection is absent.
            float armor = getArmorValue(), toughness = 2 + (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS) / 4;
            float kept = amount * (1 - Math.clamp(armor - amount / toughness, armor * 0.2F, 20F) / 25);
            amount -= container.setReduction(DamageContainer.Reduction.ARMOR, amount - kept);
        }
        MobEffectInstance resistance = getEffect(MobEffects.DAMAGE_RESISTANCE);
        if (resistance != null && !source.is(DamageTypeTags.BYPASSES_RESISTANCE)) {
            amount -= container.setReduction(DamageContainer.Reduction.MOB_EFFECTS, amount * Math.min(1, (resistance.getAmplifier() + 1) * 0.2F));
        }
        float absorbed = container.setReduction(DamageContainer.Reduction.ABSORPTION, Math.min(absorption, amount));
        setAbsorptionAmount(absorption - absorbed);
        container.setNewDamage(Math.max(0, amount - absorbed));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Pre(this, container));
        float dealt = container.getNewDamage();
        if (dealt > 0) setHealth(health - dealt);
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(this, container));
    }

    /** LivingDeathEvent may cancel the death (the entity then keeps whatever health a listener gave it). */
    public void die(DamageSource source) {
        if (dead || isRemoved()) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) return;
        dead = true;
        if (level() instanceof ServerLevel server) dropAllDeathLoot(server, source);
    }

    /** Loot and equipment are gathered, then LivingDropsEvent may change or cancel them before they land. */
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        captureDrops(new ArrayList<>());
        if (level.getServer() != null) {
            LootParams params = new LootParams.Builder(level).withParameter(LootContextParams.THIS_ENTITY, this)
                    .withParameter(LootContextParams.ORIGIN, position()).withParameter(LootContextParams.DAMAGE_SOURCE, source)
                    .create(LootContextParamSets.ENTITY);
            // The real method drops table loot only if the doMobLoot game rule is on; here the
            // loot table is always rolled.
            level.getServer().reloadableRegistries().getLootTable(getLootTable()).getRandomItems(params).forEach(this::spawnAtLocation);
        }
        dropEquipment();
        Collection<ItemEntity> drops = captureDrops(null);
        if (!NeoForge.EVENT_BUS.post(new LivingDropsEvent(this, source, drops)).isCanceled()) drops.forEach(level::addFreshEntity);
    }

    protected void dropEquipment() {
    }

    public void knockback(double strength, double x, double z) {
        LivingKnockBackEvent event = NeoForge.EVENT_BUS.post(new LivingKnockBackEvent(this, (float) strength, x, z));
        if (event.isCanceled()) return;
        strength = event.getStrength() * (1 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE));
        if (strength <= 0) return;
        hasImpulse = true;
        Vec3 push = new Vec3(event.getRatioX(), 0, event.getRatioZ()).normalize().scale(strength);
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x / 2 - push.x, onGround() ? Math.min(0.4, v.y / 2 + strength) : v.y, v.z / 2 - push.z);
    }

    public boolean isAlliedTo(LivingEntity other) {
        return isAlliedTo((Entity) other);
    }

    public int getArmorValue() {
        return (int) Math.floor(getAttributeValue(Attributes.ARMOR));
    }

    public float getScale() {
        AttributeInstance scale = getAttribute(Attributes.SCALE);
        return scale == null ? 1 : (float) scale.getValue();
    }

    public boolean isBaby() {
        return false;
    }

    public ResourceKey<LootTable> getLootTable() {
        var id = EntityType.getKey(getType());
        return ResourceKey.create(ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("loot_table")),
                id.withPath("entities/" + id.getPath()));
    }

    // attributes

    public AttributeMap getAttributes() {
        return attributes;
    }

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.getInstance(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        return attributes.getValue(attribute);
    }

    // effects

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() {
        return activeEffects;
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** MobEffectEvent.Applicable may refuse it; a present effect is updated, a new one starts. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        MobEffectEvent.Applicable event = NeoForge.EVENT_BUS.post(new MobEffectEvent.Applicable(this, effect));
        if (event.getResult() == MobEffectEvent.Applicable.Result.DO_NOT_APPLY
                || event.getResult() == MobEffectEvent.Applicable.Result.DEFAULT && !canBeAffected(effect)) return false;
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        NeoForge.EVENT_BUS.post(new MobEffectEvent.Added(this, old, effect, source));
        if (old == null) {
            activeEffects.put(effect.getEffect(), effect);
            effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
            effect.getEffect().value().onEffectStarted(this, effect.getAmplifier());
            return true;
        }
        if (!old.update(effect)) return false;
        effect.getEffect().value().addAttributeModifiers(attributes, old.getAmplifier());
        return true;
    }

    public void forceAddEffect(MobEffectInstance effect, Entity source) {
        MobEffectInstance old = activeEffects.put(effect.getEffect(), effect);
        if (old != null) old.getEffect().value().removeAttributeModifiers(attributes);
        effect.getEffect().value().addAttributeModifiers(attributes, effect.getAmplifier());
    }

    /**
     * Every effect is accepted, whereas the real method refuses some effects for some entity
     * types.
     */
    public boolean canBeAffected(MobEffectInstance effect) {
        return true;
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        // No MobEffectEvent.Remove is posted, so listeners cannot stop the removal as they can in
        // NeoForge.
        MobEffectInstance old = activeEffects.remove(effect);
        if (old == null) return false;
        effect.value().removeAttributeModifiers(attributes);
        return true;
    }

    public boolean removeAllEffects() {
        boolean any = false;
        for (Holder<MobEffect> effect : java.util.List.copyOf(activeEffects.keySet())) any |= removeEffect(effect);
        return any;
    }

    protected void tickEffects() {
        if (level().isClientSide()) return;
        java.util.List<MobEffectInstance> ended = new java.util.ArrayList<>();
        for (MobEffectInstance effect : activeEffects.values()) if (!effect.tick(this)) ended.add(effect);
        // Ended effects are dropped without posting MobEffectEvent.Expired, which NeoForge posts.
        for (MobEffectInstance effect : ended) removeEffect(effect.getEffect());
    }

    // equipment and item use

    /** Swaps the attribute modifiers of changed equipment and posts LivingEquipmentChangeEvent. */
    protected void detectEquipmentUpdates() {
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY), now = getItemBySlot(slot);
            if (ItemStack.matches(before, now)) continue;
            before.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance i = attributes.getInstance(attribute);
                if (i != null) i.removeModifier(modifier.id());
            });
            now.forEachModifier(slot, (attribute, modifier) -> {
                AttributeInstance i = attributes.getInstance(attribute);
                if (i != null) i.addOrUpdateTransientModifier(modifier);
            });
            lastEquipment.put(slot, now.copy());
            NeoForge.EVENT_BUS.post(new LivingEquipmentChangeEvent(this, slot, before, now));
        }
    }

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemInHand(InteractionHand.MAIN_HAND);
    }

    public ItemStack getOffhandItem() {
        return getItemInHand(InteractionHand.OFF_HAND);
    }

    public EquipmentSlot getEquipmentSlotForItem(ItemStack stack) {
        // Always the main hand, whatever the item; the real method picks the slot from the item,
        // such as the head slot for a helmet.
        return EquipmentSlot.MAINHAND;
    }

    public HumanoidArm getMainArm() {
        // Fixed to the right arm; in the real class this method is abstract and subclasses decide.
        return HumanoidArm.RIGHT;
    }

    public void startUsingItem(InteractionHand hand) {
        ItemStack stack = getItemInHand(hand);
        if (stack.isEmpty() || isUsingItem()) return;
        useItem = stack;
        usedHand = hand;
        // No LivingEntityUseItemEvent.Start is posted, so listeners cannot cancel the use or
        // change its duration as they can in NeoForge.
        useItemRemaining = stack.getItem().getUseDuration(stack, this);
    }

    public void stopUsingItem() {
        useItem = ItemStack.EMPTY;
        useItemRemaining = 0;
    }

    public boolean isUsingItem() {
        return !useItem.isEmpty();
    }

    public ItemStack getUseItem() { return useItem; }
    public InteractionHand getUsedItemHand() { return usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }

    /**
     * The flag is ignored; the real method sets it in the entity's synced data.
     */
    protected void setLivingEntityFlag(int flag, boolean value) {
    }

    // movement and pose

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    /**
     * Always false; the real method checks the block at the entity's feet, such as a ladder.
     */
    public boolean onClimbable() {
        return false;
    }

    public float getAttackAnim(float partial) {
        return oAttackAnim + (attackAnim - oAttackAnim) * partial;
    }

    public boolean isSleeping() {
        return false;
    }

    public boolean isAutoSpinAttack() {
        return false;
    }

    /** Gravity takes 0.08 a tick from the upward speed and air drag 2%; landing on a block stops the fall. */
    private void fall() {
        Vec3 v = getDeltaMovement();
        double down = v.y - 0.08;
        // Only the vertical speed moves the body: horizontal speed, such as the x and z that
        // knockback sets, stays in the delta movement but never changes the position.
        move(MoverType.SELF, new Vec3(0, down, 0));
        setDeltaMovement(v.x, onGround() ? 0 : down * 0.98, v.z);
    }

    public void jumpFromGround() {
        Vec3 v = getDeltaMovement();
        setDeltaMovement(v.x, 0.42, v.z);
        hasImpulse = true;
    }

    /** Falls of more than 3 blocks hurt, a point per block beyond. */
    @Override
    public boolean causeFallDamage(float distance, float multiplier, DamageSource source) {
        // Uses a fixed 3 blocks and the given multiplier only; the real method posts
        // LivingFallEvent and draws on the safe-fall-distance and fall-damage-multiplier
        // attributes.
        int damage = (int) Math.ceil((distance - 3) * multiplier);
        return damage > 0 && hurt(source, damage);
    }

    public boolean isFallFlying() {
        return false;
    }

    @Override
    public float getYHeadRot() {
        return yHeadRot;
    }

    @Override
    public void setYHeadRot(float v) {
        yHeadRot = v;
    }

    @Override
    public boolean isPickable() {
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return isAlive() && !isSpectator() && !onClimbable();
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        // Unlike the real entity, no attributes list is written here or read back on load.
        tag.putFloat("Health", health);
        tag.putFloat("AbsorptionAmount", absorption);
        tag.putShort("HurtTime", (short) hurtTime);
        tag.putShort("DeathTime", (short) deathTime);
        if (!activeEffects.isEmpty()) {
            ListTag list = new ListTag();
            for (MobEffectInstance effect : activeEffects.values()) list.add(effect.save());
            tag.put("active_effects", list);
        }
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        setAbsorptionAmount(tag.getFloat("AbsorptionAmount"));
        if (tag.contains("active_effects")) {
            ListTag list = tag.getList("active_effects", 10);
            for (int i = 0; i < list.size(); i++) {
                MobEffectInstance effect = MobEffectInstance.load(list.getCompound(i));
                if (effect != null) activeEffects.put(effect.getEffect(), effect);
            }
        }
        if (tag.contains("Health")) setHealth(tag.getFloat("Health"));
        hurtTime = tag.getShort("HurtTime");
        deathTime = tag.getShort("DeathTime");
    }
}
