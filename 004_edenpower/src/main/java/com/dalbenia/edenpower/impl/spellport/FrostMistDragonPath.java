/*
 * Holds the dragon's flight as a fixed table of positions relative to the flying origin, plus yaw
 * and pitch, with one entry per tick from 0 to T_END. Callers read it by whole tick. Reads outside
 * that range clamp to the first or last entry, so any int is accepted. FrostMistDragonFlight
 * builds fractional ticks on top of it by blending two neighbouring entries.
 */
package com.dalbenia.edenpower.impl.spellport;

/**
 * Precomputed origin-relative flight path of the Frost Mist Dragon, one sample per tick.
 */
public final class FrostMistDragonPath {
    /** Tick at which the dragon strikes. */
    public static final int T_HIT = 58;
    /** Last tick of the flight. */
    public static final int T_END = 69;
    public static final int T_RISE_END = 13;
    /**
     * Matches the table's per-tick drop in y from T_HIT on, for example 1.2216 at tick 58 to
     * -1.1631 at tick 59, a step of 2.3847.
     */
    public static final double POST_HIT_SPEED = 2.3847D;

    /**
     * One table entry: offset from the flying origin in x, y and z, plus yaw and pitch. Yaw is
     * left unwrapped and runs past 360, so a linear blend between neighbouring entries moves in
     * small steps and never across a wraparound jump.
     */
    public record Sample(double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * Seventy entries indexed by tick, so the last index equals T_END. From T_HIT on, x and z stay
     * 0 and yaw and pitch stay fixed, so only the height keeps changing.
     */
    private static final Sample[] TABLE = {new Sample(0.0071D, -8.5051D, -8.0004D, -74.9F, -83.17F), new Sample(0.8876D, -7.2201D, -7.9116D, -62.39F, -84.15F), new Sample(1.5343D, -5.8849D, -7.8172D, -39.26F, -80.94F), new Sample(1.8271D, -4.54D, -7.7194D, -9.98F, -82.18F), new Sample(1.7436D, -3.2004D, -7.6188D, 17.63F, -84.45F), new Sample(1.2931D, -1.8494D, -7.5145D, 41.16F, -84.52F), new Sample(0.5151D, -0.5312D, -7.4129D, 51.77F, -82.59F), new Sample(-0.3938D, 0.7398D, -7.3145D, 37.39F, -79.55F), new Sample(-1.1903D, 2.0435D, -7.2036D, 15.09F, -75.33F), new Sample(-1.5742D, 3.3147D, -7.0804D, -7.39F, -69.55F), new Sample(-1.5063D, 4.4615D, -6.9211D, -27.66F, -61.61F), new Sample(-0.9507D, 5.4144D, -6.6919D, -43.16F, -52.28F), new Sample(0.083D, 6.1171D, -6.3856D, -48.75F, -43.62F), new Sample(1.4485D, 6.5226D, -5.9642D, -47.99F, -35.87F), new Sample(2.7971D, 6.7307D, -5.3396D, -44.27F, -28.29F), new Sample(4.0098D, 6.8213D, -4.4925D, -38.25F, -20.92F), new Sample(5.0085D, 6.8761D, -3.4308D, -29.88F, -14.49F), new Sample(5.7085D, 6.9443D, -2.1543D, -19.2F, -9.69F), new Sample(6.0511D, 7.032D, -0.7249D, -6.59F, -6.72F), new Sample(6.0485D, 7.1194D, 0.7475D, 6.85F, -5.3F), new Sample(5.7016D, 7.2084D, 2.1767D, 20.71F, -4.89F), new Sample(5.0107D, 7.2977D, 3.4737D, 34.68F, -4.91F), new Sample(4.0288D, 7.3853D, 4.5709D, 48.6F, -5.02F), new Sample(2.8206D, 7.4737D, 5.4114D, 62.46F, -5.1F), new Sample(1.4451D, 7.5632D, 5.9265D, 76.31F, -5.11F), new Sample(-0.0179D, 7.6511D, 6.0925D, 90.17F, -5.1F), new Sample(-1.4798D, 7.739D, 5.9182D, 104.03F, -5.11F), new Sample(-2.8521D, 7.8285D, 5.3947D, 117.88F, -5.09F), new Sample(-4.0554D, 7.9169D, 4.5471D, 131.74F, -5.0F), new Sample(-5.0312D, 8.0044D, 3.4445D, 145.58F, -4.85F), new Sample(-5.7142D, 8.0938D, 2.1434D, 159.39F, -4.81F), new Sample(-6.0525D, 8.1827D, 0.7121D, 173.17F, -5.28F), new Sample(-6.047D, 8.2702D, -0.7604D, 186.92F, -6.81F), new Sample(-5.6969D, 8.3574D, -2.1887D, 200.85F, -9.7F), new Sample(-5.0059D, 8.4251D, -3.4899D, 215.3F, -13.87F), new Sample(-4.0293D, 8.4753D, -4.6036D, 230.31F, -19.06F), new Sample(-2.8347D, 8.5595D, -5.4443D, 245.64F, -24.95F), new Sample(-1.5758D, 8.7589D, -5.8341D, 262.46F, -31.08F), new Sample(-0.3983D, 9.0756D, -5.7648D, 279.78F, -37.2F), new Sample(0.601D, 9.5283D, -5.3021D, 296.2F, -42.96F), new Sample(1.365D, 10.1177D, -4.5186D, 311.49F, -47.32F), new Sample(1.7869D, 10.8123D, -3.5674D, 325.66F, -48.73F), new Sample(1.8871D, 11.5119D, -2.7091D, 337.29F, -45.65F), new Sample(1.7626D, 12.1945D, -1.9985D, 346.8F, -37.77F), new Sample(1.4665D, 12.829D, -1.4168D, 354.93F, -26.55F), new Sample(1.0484D, 13.4197D, -0.9615D, 361.77F, -14.0F), new Sample(0.6353D, 13.969D, -0.61D, 367.53F, -1.93F), new Sample(0.3378D, 14.2508D, -0.3378D, 372.54F, 8.74F), new Sample(0.1419D, 14.2762D, -0.1419D, 377.32F, 23.89F), new Sample(0.0358D, 14.0597D, -0.0358D, 382.53F, 39.55F), new Sample(0.0D, 13.5664D, 0.0D, 388.78F, 50.17F), new Sample(0.0D, 12.7408D, 0.0D, 395.32F, 62.18F), new Sample(0.0D, 11.7845D, 0.0D, 400.19F, 73.47F), new Sample(0.0D, 10.654D, 0.0D, 403.76F, 81.84F), new Sample(0.0D, 9.3058D, 0.0D, 405.9F, 86.97F), new Sample(0.0D, 7.6962D, 0.0D, 406.12F, 89.31F), new Sample(0.0D, 5.7819D, 0.0D, 405.19F, 89.92F), new Sample(0.0D, 3.6063D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, 1.2216D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -1.1631D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -3.5478D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -5.9325D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -8.3172D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -10.7019D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -13.0866D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -15.4713D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -17.856D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -20.2407D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -22.6254D, 0.0D, 405.0F, 90.0F), new Sample(0.0D, -25.0101D, 0.0D, 405.0F, 90.0F)};

    private FrostMistDragonPath() {
    }

    /**
     * Clamps instead of failing. A tick at or below 0 gives entry 0, and a tick at or past the
     * table length gives the last entry. FrostMistDragonFlight reads tick + 1 when blending, which
     * at age T_END is 70 and lands on entry 69, so the pose holds still at the end.
     */
    public static Sample sample(int tick) {
        if (tick <= 0) {
            return TABLE[0];
        }
        if (tick >= TABLE.length) {
            return TABLE[TABLE.length - 1];
        }
        return TABLE[tick];
    }

}
