/*
 * Keeps each player's benefit credential both in memory and in a tagged compound inside the
 * player's NBT root, and reads the player file back to check what a save actually wrote. loaded
 * and saving copy the credential between the in-memory map and the root compound, while set and
 * cloneCredential change it only in memory. read and verify compare the file on disk against an
 * expected credential and receipt. beginSave and endSave bracket a save so that a nested save of
 * the same player is caught.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.google.common.collect.MapMaker;
import com.dalbenia.edenpower.identity.BenefitRecovery;
import com.dalbenia.edenpower.identity.BenefitState;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class BenefitPlayerFile {
    public static final String KEY = "eden_power:benefit_delivery";
    private static final long MAX_PLAYER_BYTES = 64L * 1024 * 1024;
    /**
     * Weak keys let an entry disappear once its player object is unreachable, and Guava's weak-key
     * maps compare keys by identity.
     */
    private static final Map<Player, BenefitRecovery.Credential> CREDENTIALS = new MapMaker().weakKeys().makeMap();
    /**
     * Players inside a beginSave/endSave pair, compared by instance. If endSave does not follow a
     * successful beginSave, every later beginSave for that player is refused.
     */
    private static final Set<Player> SAVING = Collections.newSetFromMap(new IdentityHashMap<>());

    private BenefitPlayerFile() {}

    public record Snapshot(BenefitRecovery.Credential credential, List<ItemStack> inventory) {}

    /**
     * A missing key means no credential and returns null. A present key must hold exactly the
     * three fields, with schema 1 and the expected tag types, or the file is rejected.
     */
    public static BenefitRecovery.Credential credential(CompoundTag root) {
        if (!root.contains(KEY)) return null;
        if (!(root.get(KEY) instanceof CompoundTag tag)
                || !tag.getAllKeys().equals(Set.of("schema", "applied_sequence", "payload_digest"))
                || !tag.contains("schema", Tag.TAG_INT) || tag.getInt("schema") != 1
                || !tag.contains("applied_sequence", Tag.TAG_LONG)
                || !tag.contains("payload_digest", Tag.TAG_STRING)) {
            throw new IllegalArgumentException("福利玩家文件凭据格式错误");
        }
        return new BenefitRecovery.Credential(
                tag.getLong("applied_sequence"), tag.getString("payload_digest"));
    }

    /**
     * A null credential removes the key, so a player without a credential is written without the
     * compound.
     */
    public static void stamp(CompoundTag root, BenefitRecovery.Credential credential) {
        if (credential == null) {
            root.remove(KEY);
            return;
        }
        var tag = new CompoundTag();
        tag.putInt("schema", 1);
        tag.putLong("applied_sequence", credential.appliedSequence());
        tag.putString("payload_digest", credential.payloadDigest());
        root.put(KEY, tag);
    }

    public static void loaded(Player player, CompoundTag root) {
        var credential = credential(root);
        if (credential == null) CREDENTIALS.remove(player); else CREDENTIALS.put(player, credential);
    }

    /**
     * Writes whatever is in memory, so set must happen before the save that is meant to carry the
     * new credential.
     */
    public static void saving(Player player, CompoundTag root) {
        stamp(root, CREDENTIALS.get(player));
    }

    /**
     * A second beginSave for the same player before endSave rejects the player and throws.
     */
    public static void beginSave(Player player) {
        if (!SAVING.add(player)) {
            var failure = new IllegalStateException("玩家文件保存回调发生递归重入");
            PlayerFormatGuard.reject(player, failure);
            throw failure;
        }
    }

    public static void endSave(Player player) {
        SAVING.remove(player);
    }

    public static BenefitRecovery.Credential current(Player player) {return CREDENTIALS.get(player);}

    public static void set(Player player, BenefitRecovery.Credential credential) {
        CREDENTIALS.put(player, Objects.requireNonNull(credential));
    }

    /**
     * The replacement gets the same credential, or loses any credential it had if the original has
     * none.
     */
    public static void cloneCredential(Player original, Player replacement) {
        var credential = current(original);
        if (credential == null) CREDENTIALS.remove(replacement);
        else set(replacement, credential);
    }

    /**
     * Refuses a symlink, a non-regular file or a file over 64 MiB, and decompresses with the same
     * budget. The stored UUID must equal the expected one before the credential and main inventory
     * are extracted.
     */
    public static Snapshot read(Path file, UUID expectedUuid, HolderLookup.Provider registries) throws IOException {
        if (!Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) > MAX_PLAYER_BYTES) {
            throw new IOException("福利核验玩家主文件缺失或超预算：" + file);
        }
        var root = NbtIo.readCompressed(file, NbtAccounter.create(MAX_PLAYER_BYTES));
        if (!root.hasUUID("UUID") || !expectedUuid.equals(root.getUUID("UUID"))) {
            throw new IOException("福利核验玩家文件UUID不匹配：" + file);
        }
        return new Snapshot(credential(root), BenefitInventoryImage.inventory(root, registries));
    }

    public static void verify(
            Snapshot saved, BenefitRecovery.Credential expectedCredential,
            BenefitState.Receipt receipt, HolderLookup.Provider registries
    ) {
        // Objects.equals treats two nulls as equal, so an expected null passes only when the file
        // holds no credential.
        if (!Objects.equals(saved.credential(), expectedCredential)) {
            throw new IllegalStateException("福利凭据未保存到玩家主文件");
        }
        // Without a receipt only the credential is checked.
        if (receipt != null && BenefitInventoryImage.compare(saved.inventory(), receipt, registries)
                != BenefitRecovery.Slots.AFTER) {
            throw new IllegalStateException("福利背包后像未保存到玩家主文件");
        }
    }
}
