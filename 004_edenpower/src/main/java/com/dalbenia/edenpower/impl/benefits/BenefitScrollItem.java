/*
 * Base item for benefit scrolls: it holds a validated identity, shows that identity's description
 * lines as its tooltip, and reports whether a definitions snapshot enables that identity.
 */
package com.dalbenia.edenpower.impl.benefits;

import com.dalbenia.edenpower.identity.BenefitDescriptions;
import com.dalbenia.edenpower.identity.BenefitState;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

public abstract class BenefitScrollItem extends Item {
    private final String identity;

    protected BenefitScrollItem(String identity, Properties properties) {
        super(properties);
        BenefitState.requireIdentity(identity);
        this.identity = identity;
    }

    public final String identity() { return identity; }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> lines, TooltipFlag flag) {
        BenefitDescriptions.lines(identity).forEach(line -> lines.add(Component.literal(line)));
    }

    public final boolean enabled(BenefitDefinitions.Snapshot config) {
        return config.enabled(identity);
    }

    /**
     * Use needs the identity to be enabled both in the snapshot captured earlier and in the
     * current one, so a reload that disables it in between blocks use.
     */
    public final boolean enabledForUse(BenefitDefinitions.Snapshot captured) {
        return enabled(captured) && enabled(BenefitDefinitions.current());
    }
}
