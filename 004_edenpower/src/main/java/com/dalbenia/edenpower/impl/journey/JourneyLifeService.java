/*
 * Records the storage and furnace journey nodes for survival players whose skills are active.
 * `active` is the shared gate: survival mode, a known skill, a level between the given minimum and
 * the catalog maximum, and the enabled flag. `checkStorage` scans unlocked slots of the amber and
 * sleeve boxes for E02 and E04. `borrowed` ties a stack taken from the amber box to the current
 * cast epoch to record E02 and E03. `checkFurnaces` looks for a loaded furnace the player owns to
 * record E06, and every record goes through `JourneyService.record`.
 */
package com.dalbenia.edenpower.impl.journey;

import com.dalbenia.edenpower.impl.core.skill.SkillCatalog;
import com.dalbenia.edenpower.impl.core.skill.SkillStateAccess;
import com.dalbenia.edenpower.impl.core.skill.SkillStateService;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.data.FurnaceOwnershipData;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.CosmicSleeveEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.SmeltingSpeedEffect;
import com.dalbenia.edenpower.impl.server.effects.skillEffects.YearsAmberEffect;
import com.dalbenia.edenpower.impl.server.model.Skill;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;

public final class JourneyLifeService {
    private JourneyLifeService() {
    }

    /**
     * An unknown skill id gives a null catalog entry and returns false. Otherwise the level must
     * lie in [minimumLevel, maximum] inclusive. For example, with minimum 1 and maximum 5, level 0
     * fails, level 5 passes and level 6 fails.
     */
    public static boolean active(ServerPlayer player, String skillId, int minimumLevel) {
        if (!JourneyService.survival(player)) {
            return false;
        }
        Skill skill = SkillCatalog.get().getSkill(skillId);
        SkillStateAccess.View state = SkillStateService.get().view(player);
        int level = state.getSkillLevel(skillId);
        return skill != null
                && level >= minimumLevel
                && level <= skill.getMaximumLevel()
                && state.isSkillEnabled(skillId);
    }

    public static void checkStorage(ServerPlayer player) {
        if (!JourneyService.survival(player)) {
            return;
        }
        JourneyProgress progress = player.getData(JourneyData.DATA).progress;
        // Skipped once E02 is held. Only unlocked slots are scanned, and the first tool item
        // records E02 and ends the amber loop, while the sleeve check below still runs.
        if (!progress.has(JourneyNode.E02) && active(player, "years_amber", 1)) {
            YearsAmberBox box = YearsAmberEffect.box(player);
            for (int slot = 0; slot < YearsAmberEffect.unlockedSlots(player); slot++) {
                if (YearsAmberBox.isToolItem(box.getItem(slot))) {
                    JourneyService.record(player, JourneyNode.E02);
                    break;
                }
            }
        }
        // Any item at all in an unlocked sleeve slot counts for E04, not only tools.
        if (!progress.has(JourneyNode.E04) && active(player, "cosmic_sleeve", 1)) {
            CosmicSleeveBox sleeve = CosmicSleeveEffect.box(player);
            for (int slot = 0; slot < CosmicSleeveEffect.unlockedSlots(player); slot++) {
                if (!sleeve.getItem(slot).isEmpty()) {
                    JourneyService.record(player, JourneyNode.E04);
                    return;
                }
            }
        }
    }

    /**
     * A negative epoch, or one that no longer equals the player's cast epoch, means the borrow
     * belongs to a different cast, so nothing is recorded.
     */
    public static void borrowed(ServerPlayer player, ItemStack stack, int castEpoch) {
        if (castEpoch < 0
                || JourneyService.castEpoch(player) != castEpoch
                || !active(player, "years_amber", 1)
                || stack.isEmpty()) {
            return;
        }
        YearsAmberBox box = YearsAmberEffect.box(player);
        for (int slot = 0; slot < YearsAmberEffect.unlockedSlots(player); slot++) {
            // The stack is compared by identity, so it must be the very object held in an unlocked
            // amber slot, not an equal copy. E02 is recorded with E03 because borrowing a tool
            // implies one was stored.
            if (box.getItem(slot) == stack && YearsAmberBox.isToolItem(stack)) {
                JourneyService.record(player, JourneyNode.E02);
                JourneyService.record(player, JourneyNode.E03);
                return;
            }
        }
    }

    /**
     * The furnace counts only while smelting_speed is active and the stored owner for this key is
     * the player's UUID; a missing owner fails the equals check.
     */
    public static boolean ownsFurnace(ServerPlayer player, String key) {
        return active(player, "smelting_speed", 1)
                && player.getUUID().equals(FurnaceOwnershipData.get(player.server).owner(key));
    }

    public static void checkFurnaces(ServerPlayer player) {
        if (!JourneyService.survival(player)
                || player.getData(JourneyData.DATA).progress.has(JourneyNode.E06)) {
            return;
        }
        // Each listed key is re-checked through `ownsFurnace`, and keys that do not parse are
        // skipped.
        for (String key : FurnaceOwnershipData.get(player.server).owned(player.getUUID())) {
            SmeltingSpeedEffect.DecodedFurnace furnace = SmeltingSpeedEffect.parse(key);
            if (furnace == null || !ownsFurnace(player, key)) {
                continue;
            }
            // An unknown dimension gives a null level. Only a position in a loaded chunk whose
            // block entity is a furnace records E06.
            ServerLevel level = player.server.getLevel(furnace.dimension());
            if (level != null
                    && level.isLoaded(furnace.pos())
                    && level.getBlockEntity(furnace.pos()) instanceof AbstractFurnaceBlockEntity) {
                JourneyService.record(player, JourneyNode.E06);
                return;
            }
        }
    }
}
