package com.dalbenia.example.identity;

import static org.junit.jupiter.api.Assertions.*;

import com.dalbenia.edenpower.identity.client.BenefitProjection;
import com.dalbenia.edenpower.impl.bootstrap.IdentityUiComposition;
import com.dalbenia.edenpower.network.CSelectIdentityPayload;
import com.dalbenia.example.TestHost;
import java.nio.file.Files;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import org.junit.jupiter.api.Test;

/**
 * Claiming an identity scroll from the client's benefit view (CMakeIdentityScrollPayload). A granted
 * claim saves the player through a mixin invoker on PlayerList, which this host does not apply, so
 * only the refusals before the grant run here.
 */
class BenefitClaimTest {
    @Test
    void aClaimIsAnsweredForTheViewItWasBuiltFrom() throws Exception {
        try (TestHost t = new TestHost(Files.createTempDirectory("claim"))) {
            t.fromClient(new CSelectIdentityPayload("warrior"));
            // The client side of this process now handles what the server sends.
            FMLEnvironment.dist = Dist.CLIENT;
            IdentityUiComposition.install();
            t.tick(20);
            assertTrue(BenefitProjection.canClaim("warrior"));
            assertFalse(BenefitProjection.canClaim("miner"), "only the own identity");
            var items = t.host.player.getInventory().items;
            for (int i = 0; i < items.size(); i++) items.set(i, new ItemStack(Items.DIAMOND, 64));
            BenefitProjection.claim("warrior");
            t.tick(1);
            assertEquals("背包满了，腾出一格再领", BenefitProjection.notice("warrior").getString());
            assertTrue(items.stream().allMatch(s -> s.is(Items.DIAMOND)), "nothing given");
        }
    }
}
