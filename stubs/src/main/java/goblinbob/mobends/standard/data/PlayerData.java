// Stand-in for Mo' Bends' PlayerData: only the members this project calls.
package goblinbob.mobends.standard.data;

import net.minecraft.client.player.AbstractClientPlayer;

public class PlayerData extends BipedEntityData<AbstractClientPlayer> {
    public PlayerData(AbstractClientPlayer player) {
        super(player);
    }

    public boolean isFlying() {
        return getEntity().getAbilities().flying;
    }
}
