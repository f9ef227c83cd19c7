/*
 * Stores each player's mod state as one standalone NBT snapshot per player under the world folder,
 * separate from the vanilla player file. load reads the current snapshot. When no snapshot exists,
 * it converts pending legacy data, writes it as revision 1 and then applies it. save reads the
 * stored revision and writes the next one. Every snapshot carries a header (schema, player UUID,
 * revision) plus twelve section compounds, and decoding rebuilds all twelve into fresh objects
 * before any replace the player's attachments. Any failure in either direction quarantines the
 * player through PlayerFormatGuard and is rethrown as IllegalStateException, and both entry points
 * must run on the server thread.
 */
package com.dalbenia.edenpower.impl.persistence;

import com.dalbenia.edenpower.impl.ability.AbilityData;
import com.dalbenia.edenpower.impl.bootstrap.UnlockTrialDelivery;
import com.dalbenia.edenpower.impl.identity.IdentityData;
import com.dalbenia.edenpower.impl.journey.JourneyData;
import com.dalbenia.edenpower.impl.keepsakelock.KeepsakeData;
import com.dalbenia.edenpower.impl.server.attachments.ContainmentEscrowData;
import com.dalbenia.edenpower.impl.server.attachments.CosmicSleeveBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulHomecomingBox;
import com.dalbenia.edenpower.impl.server.attachments.SoulShieldData;
import com.dalbenia.edenpower.impl.server.attachments.StatsTracker;
import com.dalbenia.edenpower.impl.server.attachments.YearsAmberBox;
import com.dalbenia.edenpower.impl.server.mana.ManaData;
import com.dalbenia.edenpower.impl.spell.SpellData;
import com.dalbenia.edenpower.persistence.AtomicSnapshotFiles;
import com.dalbenia.edenpower.persistence.LegacyPlayerData;
import com.dalbenia.edenpower.persistence.SnapshotRepository;
import com.dalbenia.edenpower.persistence.WorldDataPaths;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.neoforged.neoforge.common.util.INBTSerializable;

public final class PlayerRepository {
    /**
     * Written into every snapshot and required to match exactly when decoding.
     */
    private static final int SCHEMA = 1;
    /**
     * 32 MiB, that is 33,554,432 bytes, used both as the encoded size cap and as the NBT read
     * budget.
     */
    private static final int MAX_BYTES = 32 * 1024 * 1024;

    private PlayerRepository() {
    }

    public static void load(ServerPlayer player) {
        requireOwner(player);
        try {
            SnapshotRepository.Loaded loaded = storage(player).read(player.getUUID());
            // A snapshot that could only be read from a backup is refused instead of applied, so a
            // recovered copy never becomes live state.
            if (loaded.recovered()) {
                throw new IOException("玩家仓库只能从备份读取，禁止发布只读恢复："
                        + player.getUUID());
            }
            if (loaded.bytes() == null) {
                CompoundTag legacy = LegacyPlayerData.pending(player);
                // With no snapshot and no legacy data, the player keeps whatever attachment values
                // are already present and nothing is written.
                if (legacy == null) {
                    return;
                }
                CompoundTag imported = LegacyPlayerMigration.convert(
                        legacy, player.registryAccess());
                imported.putInt("schema", SCHEMA);
                imported.putUUID("player_uuid", player.getUUID());
                imported.putLong("revision", 1L);
                byte[] bytes = bytes(imported);
                // 先解码校验并落盘，再发布到运行态。
                Candidate candidate = decode(player, bytes, 1L);
                storage(player).write(player.getUUID(), 1L, bytes);
                candidate.publish(player);
                return;
            }
            Candidate candidate = decode(player, loaded.bytes(), loaded.revision());
            candidate.publish(player);
        } catch (IOException | RuntimeException failure) {
            // Checked IOExceptions are wrapped so the guard always receives a RuntimeException;
            // the player then stays blocked from saving while its entry remains.
            PlayerFormatGuard.reject(player, failure instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(failure));
            throw new IllegalStateException("玩家领域仓库读取失败，原文件保持不动："
                    + player.getUUID(), failure);
        }
    }

    public static void save(ServerPlayer player) {
        requireOwner(player);
        // A quarantined or still-loading player is refused here, before any file is touched.
        PlayerFormatGuard.requireWritable(player);
        try {
            AtomicSnapshotFiles storage = storage(player);
            SnapshotRepository.Loaded loaded = storage.read(player.getUUID());
            if (loaded.recovered()) {
                throw new IOException("玩家仓库只能从备份读取，禁止覆盖只读恢复："
                        + player.getUUID());
            }
            // The stored file is reread to take its revision: a stored revision of 7 gives a new
            // snapshot at 8. addExact throws on overflow past Long.MAX_VALUE, and the catch below
            // turns that into a rejection.
            long revision = Math.addExact(loaded.revision(), 1L);
            storage.write(player.getUUID(), revision, encode(player, revision));
            // Runs only after the write returned, so it is never called for a save that failed.
            UnlockTrialDelivery.saved(player);
        } catch (IOException | RuntimeException failure) {
            PlayerFormatGuard.reject(player, failure instanceof RuntimeException runtime
                    ? runtime : new IllegalStateException(failure));
            throw new IllegalStateException("玩家领域仓库写入失败，旧文件与脏状态保留："
                    + player.getUUID(), failure);
        }
    }

    private static AtomicSnapshotFiles storage(ServerPlayer player) {
        // A new storage object is built for each call, rooted at the path WorldDataPaths.players
        // derives from the world root and carrying the same size cap.
        return new AtomicSnapshotFiles(WorldDataPaths.players(
                player.server.getWorldPath(LevelResource.ROOT)), MAX_BYTES);
    }

    /**
     * The keys written here must match the expected set in decode and the sections Candidate reads
     * and publishes; adding a section means changing all of these places, otherwise the exact
     * key-set check rejects the snapshot.
     */
    private static byte[] encode(ServerPlayer player, long revision) throws IOException {
        CompoundTag root = new CompoundTag();
        root.putInt("schema", SCHEMA);
        root.putUUID("player_uuid", player.getUUID());
        root.putLong("revision", revision);
        put(root, "ability", player.getData(AbilityData.DATA), player);
        put(root, "spell", player.getData(SpellData.DATA), player);
        put(root, "identity", player.getData(IdentityData.DATA), player);
        put(root, "mana", player.getData(ManaData.DATA), player);
        put(root, "journey", player.getData(JourneyData.DATA), player);
        put(root, "stats", player.getData(StatsTracker.DATA), player);
        put(root, "soul_shield", player.getData(SoulShieldData.DATA), player);
        put(root, "keepsake", player.getData(KeepsakeData.DATA), player);
        put(root, "containment_receipts", player.getData(ContainmentEscrowData.DATA), player);
        put(root, "years_amber", player.getData(YearsAmberBox.DATA), player);
        put(root, "cosmic_sleeve", player.getData(CosmicSleeveBox.DATA), player);
        put(root, "soul_homecoming", player.getData(SoulHomecomingBox.Registration.DATA), player);
        return bytes(root);
    }

    private static byte[] bytes(CompoundTag root) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            // Written uncompressed, and the size is checked only after the whole tag is encoded,
            // so an oversized snapshot is refused before it reaches storage.
            NbtIo.write(root, output);
        }
        if (bytes.size() > MAX_BYTES) {
            throw new IOException("玩家领域快照超出 32 MiB");
        }
        return bytes.toByteArray();
    }

    private static Candidate decode(ServerPlayer player, byte[] bytes, long revision) throws IOException {
        CompoundTag root;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // The accounter caps how much the reader may consume at the same 32 MiB budget.
            root = NbtIo.read(input, NbtAccounter.create(MAX_BYTES));
            // Any byte after the single root tag means the data is not exactly one snapshot, so it
            // is rejected.
            if (input.read() != -1) {
                throw new IOException("玩家领域快照末尾有多余数据");
            }
        }
        Set<String> expected = Set.of("schema", "player_uuid", "revision", "ability", "spell",
                "identity", "mana", "journey", "stats", "soul_shield", "keepsake",
                "containment_receipts", "years_amber", "cosmic_sleeve", "soul_homecoming");
        // The key set must equal the expected set exactly, so a missing or extra top-level key
        // fails. The UUID must belong to this player, and the revision must match the one storage
        // reported.
        if (!root.getAllKeys().equals(expected) || root.getInt("schema") != SCHEMA
                || !root.hasUUID("player_uuid") || !player.getUUID().equals(root.getUUID("player_uuid"))
                || root.getLong("revision") != revision) {
            throw new IOException("玩家领域快照头或字段集合无效");
        }
        // Sections are read into fresh instances rather than the player's live attachments, so a
        // failure in any section leaves the current state untouched.
        Candidate candidate = new Candidate(new AbilityData(), new SpellData(), new IdentityData(),
                new ManaData(), new JourneyData(), new StatsTracker(), new SoulShieldData(),
                new KeepsakeData(), new ContainmentEscrowData(), new YearsAmberBox(),
                new CosmicSleeveBox(), new SoulHomecomingBox());
        candidate.read(root, player);
        return candidate;
    }

    private static void put(CompoundTag root, String key, INBTSerializable<CompoundTag> value, ServerPlayer player) {
        root.put(key, value.serializeNBT(player.registryAccess()));
    }

    private static void read(CompoundTag root, String key, INBTSerializable<CompoundTag> value, ServerPlayer player) {
        // Each section must be present as a compound; its tag passes through
        // LegacySkillIds.domain, keyed by section name, before deserialization.
        if (!root.contains(key, Tag.TAG_COMPOUND)) {
            throw new IllegalArgumentException("玩家领域分段缺失或类型错误：" + key);
        }
        value.deserializeNBT(player.registryAccess(),
                LegacySkillIds.domain(key, root.getCompound(key)));
    }

    private static void requireOwner(ServerPlayer player) {
        // Both load and save call this first, so access from any other thread fails before
        // anything is read.
        if (!player.server.isSameThread()) {
            throw new IllegalStateException("玩家仓库只能由服务器线程访问");
        }
    }

    /**
     * Holds one decoded snapshot; read fills it and publish installs it, both in the same section
     * order as encode.
     */
    private record Candidate(AbilityData ability,
                             SpellData spell,
                             IdentityData identity,
                             ManaData mana,
                             JourneyData journey,
                             StatsTracker stats,
                             SoulShieldData soulShield,
                             KeepsakeData keepsake,
                             ContainmentEscrowData receipts,
                             YearsAmberBox yearsAmber,
                             CosmicSleeveBox cosmicSleeve,
                             SoulHomecomingBox soulHomecoming) {
        void read(CompoundTag root, ServerPlayer player) {
            PlayerRepository.read(root, "ability", ability, player);
            PlayerRepository.read(root, "spell", spell, player);
            PlayerRepository.read(root, "identity", identity, player);
            PlayerRepository.read(root, "mana", mana, player);
            PlayerRepository.read(root, "journey", journey, player);
            PlayerRepository.read(root, "stats", stats, player);
            PlayerRepository.read(root, "soul_shield", soulShield, player);
            PlayerRepository.read(root, "keepsake", keepsake, player);
            PlayerRepository.read(root, "containment_receipts", receipts, player);
            PlayerRepository.read(root, "years_amber", yearsAmber, player);
            PlayerRepository.read(root, "cosmic_sleeve", cosmicSleeve, player);
            PlayerRepository.read(root, "soul_homecoming", soulHomecoming, player);
        }

        /**
         * Reached only after every section was read, so publishing never begins with a section
         * that failed to decode.
         */
        void publish(ServerPlayer player) {
            player.setData(AbilityData.DATA, ability);
            player.setData(SpellData.DATA, spell);
            player.setData(IdentityData.DATA, identity);
            player.setData(ManaData.DATA, mana);
            player.setData(JourneyData.DATA, journey);
            player.setData(StatsTracker.DATA, stats);
            player.setData(SoulShieldData.DATA, soulShield);
            player.setData(KeepsakeData.DATA, keepsake);
            player.setData(ContainmentEscrowData.DATA, receipts);
            player.setData(YearsAmberBox.DATA, yearsAmber);
            player.setData(CosmicSleeveBox.DATA, cosmicSleeve);
            player.setData(SoulHomecomingBox.Registration.DATA, soulHomecoming);
        }
    }
}
