// Stand-in for NeoForge's BabyEntitySpawnEvent: only the members this project calls.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

public class BabyEntitySpawnEvent extends Event implements ICancellableEvent {
    private final Player causedByPlayer;
    private final AgeableMob child;

    /**
     * NeoForge's version takes both parents and has setChild; this stub has neither.
     */
    public BabyEntitySpawnEvent(Player causedByPlayer, AgeableMob child) {
        this.causedByPlayer = causedByPlayer;
        this.child = child;
    }

    public Player getCausedByPlayer() {
        return causedByPlayer;
    }

    public AgeableMob getChild() {
        return child;
    }
}
