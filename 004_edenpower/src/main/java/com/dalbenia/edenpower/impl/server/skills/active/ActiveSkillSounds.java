/*
 * Picks a sound voice and pitch for each skill ID and sends the cast and chant audio. start plays
 * a one-shot cast sound in the world at the player's position. startChant and stopChant send
 * SChantSoundPayload packets that carry a chant duration together with an
 * SActiveSkillChannelPayload state. Chant packets always name the caster by entity id, so clients
 * can attach the sound to that entity.
 */
package com.dalbenia.edenpower.impl.server.skills.active;

import com.dalbenia.edenpower.impl.server.active.SoundRegistry;
import com.dalbenia.edenpower.impl.spell.ActiveSkill;
import com.dalbenia.edenpower.impl.spellport.ModSounds;
import com.dalbenia.edenpower.impl.util.ActiveSkillAudio;
import com.dalbenia.edenpower.network.SActiveSkillChannelPayload;
import com.dalbenia.edenpower.network.SChantSoundPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.network.PacketDistributor;

/** 主动技能施放音效的服务器侧调度表；音效资源 ID 仍由共享音效注册表维护。 */
public final class ActiveSkillSounds {
    public enum Voice {
        FIRE, ICE, SHOCK, CRYSTAL, SOLAR, ARCANE, PHASING, PHANTOM_SCYTHE, EARTH_SHOCK
    }
    /**
     * Pitch varies by profile, but volume is fixed at 2.0 for every profile.
     */
    public record Profile(Voice voice, float pitch) {
        public float volume() {
            return 2.0F;
        }
    }

    public static Profile profile(String id) {
        // Several IDs share a voice and can differ only in pitch, for example rift_pierce and
        // domain_collapse both use CRYSTAL at 0.75.
        return switch (id) {
            case "fireball", "meteor_strike" -> new Profile(Voice.FIRE, 1.0F);
            case "frost_arrow", "pech_curse" -> new Profile(Voice.ICE, 1.05F);
            case "shock" -> new Profile(Voice.SHOCK, 1.0F);
            case "lightning_strike" -> new Profile(Voice.ARCANE, 1.0F);
            case "earth_shock" -> new Profile(Voice.EARTH_SHOCK, 1.0F);
            case "rift_pierce", "domain_collapse" -> new Profile(Voice.CRYSTAL, 0.75F);
            case "solar_torrent" -> new Profile(Voice.SOLAR, 1.65F);
            case "shifting_shadows" -> new Profile(Voice.PHASING, 1.15F);
            case "phantom_scythe" -> new Profile(Voice.PHANTOM_SCYTHE, 1.0F);
            // Any ID not listed here, including lightning_strike, falls back to the arcane voice
            // at pitch 1.0.
            default -> new Profile(Voice.ARCANE, 1.0F);
        };
    }

    /**
     * mountain_stomp has no cast sound, so start returns before choosing a profile.
     */
    public static boolean impactOnly(String id) {
        return "mountain_stomp".equals(id);
    }

    public static void start(ServerPlayer player, String id) {
        if (impactOnly(id)) return;
        Profile p = profile(id);
        // Voices draw their sounds from three holders: SoundRegistry, ActiveSkillAudio and
        // ModSounds.
        SoundEvent sound = switch (p.voice()) {
            case FIRE -> SoundRegistry.FIREBALL_CAST.get();
            case ICE -> SoundRegistry.ICE.get();
            case SHOCK -> SoundRegistry.SHOCK.get();
            case CRYSTAL -> ActiveSkillAudio.AMETHYST_BLOCK_CHIME.get();
            case SOLAR -> ActiveSkillAudio.BEACON_POWER_SELECT.get();
            case PHASING -> ActiveSkillAudio.WARDEN_SONIC_BOOM.get();
            case PHANTOM_SCYTHE -> SoundRegistry.PHANTOM_SCYTHE_CAST.get();
            case EARTH_SHOCK -> SoundRegistry.EARTH_SHOCK_CAST.get();
            case ARCANE -> ModSounds.CAST_ARCANE.get();
        };
        // Passing null as the player argument excludes no one, so the caster also hears the sound
        // along with nearby players.
        player.serverLevel().playSound(null, player.getX(), player.getY(), player.getZ(),
            sound, SoundSource.PLAYERS, p.volume(), p.pitch());
    }

    /** 发送吟唱状态时一次性同步音效时长。 */
    public static void startChant(ServerPlayer player, ActiveSkill skill, int totalTicks) {
        // Both branches send the same channel state; only who receives it and the duration differ.
        var state = new SActiveSkillChannelPayload(skill.id(), totalTicks, totalTicks, 0, 0, false);
        // When usesChant approves, the caster and all trackers get the full duration. Otherwise
        // only the trackers receive the packet, and it carries a duration of 0, so the caster
        // receives nothing.
        if (ChantAudioTiming.usesChant(skill, totalTicks)) {
            PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
                    new SChantSoundPayload(player.getId(), totalTicks, state));
        } else {
            PacketDistributor.sendToPlayersTrackingEntity(player, new SChantSoundPayload(player.getId(), 0, state));
        }
    }

    /**
     * Stopping sends a duration of 0 to the caster and to trackers, with the elapsed ticks and the
     * interrupted flag in the channel state.
     */
    public static void stopChant(ServerPlayer player, String skillId, int totalTicks, int elapsed, boolean interrupted) {
        PacketDistributor.sendToPlayersTrackingEntityAndSelf(player,
            new SChantSoundPayload(player.getId(), 0,
                new SActiveSkillChannelPayload(skillId, 0, totalTicks, 0, elapsed, interrupted)));
    }

    private ActiveSkillSounds() {}
}
