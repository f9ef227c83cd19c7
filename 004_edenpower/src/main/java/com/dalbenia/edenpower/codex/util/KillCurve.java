package com.dalbenia.edenpower.codex.util;

import com.dalbenia.edenpower.codex.client.CodexClientConfigStore;
import com.dalbenia.edenpower.codex.config.CodexCommonConfig;

/**
 * The required-kills table: L -> kills needed for level L, computed from
 * {@link CodexCommonConfig#KILLS_FORMULA}. One table is precomputed per side; levels outside the
 * table are evaluated from the formula directly.
 */
public final class KillCurve
{
    private static final int MAX_TABLE_ENTRIES = 65536;
    /**
     * Tables are replaced whole and never mutated; volatile makes a new table visible to other
     * threads.
     */
    private static volatile Table server;
    private static volatile Table client;

    private KillCurve() { }

    public static void init()
    {
        server = Table.from(CodexCommonConfig.KILLS_FORMULA.get(), CodexCommonConfig.MAX_LEVEL.get());
    }

    public static void reinitializeForClient()
    {
        client = Table.from(CodexClientConfigStore.INSTANCE.killsFormula, CodexClientConfigStore.INSTANCE.maxLevel);
    }

    /** Drop the client table; {@link #getClientKills} returns 0 until it is rebuilt. */
    public static void clearClientCache()
    {
        client = null;
    }

    public static int getClientKills(final int level)
    {
        final Table table = client;
        return table == null ? 0 : table.killsAt(level);
    }

    public static int getKills(final int level)
    {
        // init must have run first; until then server is null.
        return server.killsAt(level);
    }

    /** The highest level reached with the given kills; assumes required kills grow with L. */
    public static int getLevel(final int kills)
    {
        final int upper = CodexCommonConfig.MAX_LEVEL.get();
        // Kills below the level-0 requirement give 0, and kills at or above the requirement for
        // the top level give the cap.
        if (kills < getKills(0))
            return 0;
        if (kills >= getKills(upper))
            return upper;
        int low = 0;
        int high = upper;
        while (low < high)
        {
            // Rounding mid up guarantees progress when low = mid: with low 4 and high 5, mid is 5.
            // The unsigned shift keeps mid right even if low + high overflows int.
            final int mid = (low + high + 1) >>> 1;
            if (getKills(mid) <= kills)
                low = mid;
            else
                high = mid - 1;
        }
        return low;
    }

    private static final class Table
    {
        private final Formula formula;
        private final int[] kills;

        private Table(final Formula formula, final int[] kills)
        {
            this.formula = formula;
            this.kills = kills;
        }

        private static Table from(final String expression, final int maxLevel)
        {
            final Formula formula = Formula.compile(expression);
            // The table covers levels 0..maxLevel+1, clamped to 2..65536 entries; long arithmetic
            // stops maxLevel + 2 overflowing. With maxLevel 100 there are 102 entries.
            final int entries = (int) Math.min(MAX_TABLE_ENTRIES, Math.max(2L, maxLevel + 2L));
            final int[] kills = new int[entries];
            for (int level = 0; level < entries; level++)
                kills[level] = (int) Math.ceil(formula.evaluate(level));
            return new Table(formula, kills);
        }

        private int killsAt(final int level)
        {
            if (level >= 0 && level < this.kills.length)
                return this.kills[level];
            return (int) Math.ceil(this.formula.evaluate(level));
        }
    }
}
