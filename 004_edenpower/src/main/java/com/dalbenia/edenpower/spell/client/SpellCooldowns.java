/*
 * Static client wrapper around one shared SpellCooldownProjection. Every call except
 * replaceCooldowns and clear passes whether the local player is in creative mode, and the
 * projection applies the exemption. replaceCooldowns and clear forward without that flag.
 */
package com.dalbenia.edenpower.spell.client;

import com.dalbenia.edenpower.foundation.TickCooldowns;
import com.dalbenia.edenpower.spell.SpellCooldownProjection;

import java.util.List;

import net.minecraft.client.Minecraft;

/** 客户端法术冷却投影；创造模式玩家不受冷却限制。 */
public final class SpellCooldowns {

    private static final SpellCooldownProjection projection=new SpellCooldownProjection();

    private SpellCooldowns() {
    } // 静态工具类
    /**
     * Returns false when there is no client instance or no local player, so cooldowns apply
     * normally before a world is joined.
     */
    private static boolean creativeCooldownExempt(){Minecraft minecraft=Minecraft.getInstance();
        return minecraft!=null&&minecraft.player!=null&&minecraft.player.isCreative();}

    public static long cooldownRevision(){return projection.revision(creativeCooldownExempt());}
    public static void setCooldown(String id,int remaining,int total,boolean showHint){projection.set(id,remaining,total,showHint,creativeCooldownExempt());}
    public static void replaceCooldowns(List<TickCooldowns.Cooldown>entries){projection.replace(entries);}
    public static int getRemainingTicks(String id){return projection.remaining(id,creativeCooldownExempt());}
    public static int getTotalTicks(String id){return projection.total(id,creativeCooldownExempt());}
    /**
     * Ticks convert to seconds at 20 per second, so 30 ticks is 1.5.
     */
    public static float getRemainingSeconds(String id){return getRemainingTicks(id)/20f;}
    public static void showCooldownHint(String id){projection.showHint(id,creativeCooldownExempt());}
    public static String cooldownHintId(){return projection.hint(creativeCooldownExempt());}
    public static void tick(boolean paused){projection.tick(paused,creativeCooldownExempt());}
    public static void clear(){projection.clear();}
}
