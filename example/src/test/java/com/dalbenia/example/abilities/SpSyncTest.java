/*
 * Checks that the client-side cache receives the player's skill point count after exchange
 * requests. It also checks that the cache gets the point cap once a bonus is registered and the
 * cap is refreshed.
 */
package com.dalbenia.example.abilities;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.impl.client.ClientCache;
import com.dalbenia.edenpower.network.CExchangeSpPayload;
import com.dalbenia.edenpower.progression.api.SpCapApi;
import com.dalbenia.example.TestHost;
import java.nio.file.Path;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SpSyncTest {
    @Test
    void theClientLearnsItsPointsAndTheirCap(@TempDir Path dir) throws Exception {
        try (TestHost t = new TestHost(dir)) {
            FMLEnvironment.dist = Dist.CLIENT; // the player's client runs in this process
            t.host.player.giveExperiencePoints(1000);
            // After 1000 experience points are given, these two exchanges leave the client cache
            // at 2 SP.
            t.fromClient(new CExchangeSpPayload());
            t.fromClient(new CExchangeSpPayload());
            assertEquals(2, ClientCache.getSP());
            // The bonus returns 5 for any player; the new cap of 25 reaches the client cache only
            // through the refresh.
            SpCapApi.registerBonus(ResourceLocation.fromNamespaceAndPath("test", "bonus"), player -> 5);
            SpCapApi.refresh(t.host.player);
            assertEquals(25, ClientCache.getSpCap());
        }
    }
}
