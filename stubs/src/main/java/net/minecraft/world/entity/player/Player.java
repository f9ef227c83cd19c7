// Stand-in for Minecraft's Player: only the members this project calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stat;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.AttackEntityEvent;

public abstract class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    public float bob, oBob;
    private HumanoidArm mainArm = HumanoidArm.RIGHT;
    private int attackStrengthTicker;

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        this.uuid = gameProfile.getId();
        this.inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, yRot, 0);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }

    public boolean isCreative() {
        // Always false in this stub; Minecraft's player answers from its game mode.
        return false;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    public void displayClientMessage(Component message, boolean actionBar) {
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public void tick() {
        // Only the attack-strength counter advances here; Minecraft's player tick also runs food,
        // sleep and much else.
        super.tick();
        attackStrengthTicker++;
    }

    @Override
    public HumanoidArm getMainArm() { return mainArm; }
    public void setMainArm(HumanoidArm arm) { mainArm = arm; }

    public float getCurrentItemAttackStrengthDelay() {
        return (float) (20 / getAttributeValue(Attributes.ATTACK_SPEED));
    }

    public float getAttackStrengthScale(float partial) {
        return Math.clamp((attackStrengthTicker + partial) / getCurrentItemAttackStrengthDelay(), 0, 1);
    }

    public void resetAttackStrengthTicker() {
        attackStrengthTicker = 0;
    }

    public double entityInteractionRange() {
        return getAttributeValue(Attributes.ENTITY_INTERACTION_RANGE);
    }

    public double blockInteractionRange() {
        return getAttributeValue(Attributes.BLOCK_INTERACTION_RANGE);
    }

    public boolean canInteractWithBlock(BlockPos pos, double buffer) {
        double range = blockInteractionRange() + buffer;
        return new AABB(pos).distanceToSqr(getEyePosition()) < range * range;
    }

    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Only the build ability counts here; Minecraft also allows a stack whose adventure-mode
        // rules let it be placed on that block.
        return abilities.mayBuild;
    }

    public boolean blockActionRestricted(Level level, BlockPos pos, GameType mode) {
        // The held item is ignored here; Minecraft lets an adventure player break a block the
        // main-hand stack may break.
        return mode == GameType.SPECTATOR || mode == GameType.ADVENTURE && !abilities.mayBuild;
    }

    public boolean canUseGameMasterBlocks() {
        return abilities.instabuild && hasPermissions(2);
    }

    /** Looking through a spyglass: one is in use. */
    public boolean isScoping() {
        return isUsingItem() && getUseItem().is(Items.SPYGLASS);
    }

    /**
     * A melee hit: AttackEntityEvent may cancel it; else the target takes the attack damage, from a
     * fifth at once after the last swing up to all of it when the swing is fully charged.
     */
    public void attack(Entity target) {
        if (NeoForge.EVENT_BUS.post(new AttackEntityEvent(this, target)).isCanceled() || !target.isAttackable()) return;
        // Damage grows linearly with charge here; Minecraft squares the charge and adds critical
        // hits, sweeps, knockback and enchantment damage.
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE) * (0.2F + 0.8F * getAttackStrengthScale(0.5F));
        resetAttackStrengthTicker();
        if (damage > 0) target.hurt(damageSources().playerAttack(this), damage);
    }

    public boolean isReducedDebugInfo() {
        return false;
    }

    public void stopSleepInBed(boolean wakeImmediately, boolean updateLevel) {
    }

    public void awardStat(Stat<?> stat) {
    }

    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public boolean canHarmPlayer(Player other) {
        // Minecraft refuses team mates on a team without friendly fire; this stub never does.
        return true;
    }

    @Override
    public boolean isInvulnerableTo(DamageSource source) {
        return super.isInvulnerableTo(source) || abilities.invulnerable && !source.is(DamageTypes.FELL_OUT_OF_WORLD);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
            default -> ItemStack.EMPTY;
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.setItem(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case FEET, LEGS, CHEST, HEAD -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
            default -> { }
        }
    }

    @Override
    protected void dropEquipment() {
        // Minecraft also destroys Curse of Vanishing items before dropping the rest.
        if (!level().getGameRules().getBoolean(GameRules.RULE_KEEPINVENTORY)) inventory.dropAll();
    }

    public ItemEntity drop(ItemStack stack, boolean randomly) {
        return drop(stack, randomly, false);
    }

    /**
     * The randomly and withThrower arguments are ignored, so the item gets no throw motion or
     * thrower, unlike Minecraft.
     */
    public ItemEntity drop(ItemStack stack, boolean randomly, boolean withThrower) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (captureDrops() != null) captureDrops().add(item);
        else level().addFreshEntity(item);
        return item;
    }

    // experience

    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9
                : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    public void giveExperiencePoints(int points) {
        experienceProgress += (float) points / getXpNeededForNextLevel();
        totalExperience = Math.clamp((long) totalExperience + points, 0, Integer.MAX_VALUE);
        while (experienceProgress < 0) {
            float lost = experienceProgress * getXpNeededForNextLevel();
            if (experienceLevel > 0) {
                giveExperienceLevels(-1);
                experienceProgress = 1 + lost / getXpNeededForNextLevel();
            } else {
                giveExperienceLevels(-1);
                experienceProgress = 0;
            }
        }
        while (experienceProgress >= 1) {
            experienceProgress = (experienceProgress - 1) * getXpNeededForNextLevel();
            giveExperienceLevels(1);
            experienceProgress /= getXpNeededForNextLevel();
        }
    }

    public void giveExperienceLevels(int levels) {
        experienceLevel = Math.max(0, experienceLevel + levels);
        // Minecraft zeroes progress and total only when the level would go below zero; here
        // landing on 0, say level 1 given -1, zeroes them too.
        if (experienceLevel == 0) {
            experienceProgress = 0;
            totalExperience = 0;
        }
    }

    @Override
    public void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        // Abilities, ender chest contents and score, which Minecraft saves, are not written.
        tag.put("Inventory", inventory.save(new net.minecraft.nbt.ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        tag.putFloat("XpP", experienceProgress);
        tag.putInt("XpLevel", experienceLevel);
        tag.putInt("XpTotal", totalExperience);
        foodData.addAdditionalSaveData(tag);
    }

    @Override
    public void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", 10));
        inventory.selected = tag.getInt("SelectedItemSlot");
        experienceProgress = tag.getFloat("XpP");
        experienceLevel = tag.getInt("XpLevel");
        totalExperience = tag.getInt("XpTotal");
        foodData.readAdditionalSaveData(tag);
    }
}
