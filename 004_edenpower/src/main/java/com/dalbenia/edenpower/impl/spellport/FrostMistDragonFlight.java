package com.dalbenia.edenpower.impl.spellport;

/**
 * Client-side flight view of one server-owned Frost Mist Dragon.
 *
 * <p>The server sends its flight tick plus the flying origin. The local timeline advances once per
 * client tick and is nudged smoothly toward the server's tick instead of jumping to it. Origin
 * corrections are blended in locally, and large jumps move the whole recorded trail.</p>
 */
public final class FrostMistDragonFlight {
    /**
     * Caps the per-tick timing correction while the local timeline is within one tick of the
     * expected server tick, so each tick advances between 0.85 and 1.15.
     */
    private static final double MAX_TIME_CORRECTION = 0.15D;
    /**
     * When more than one tick behind, the timeline advances at most 3 ticks per client tick (1
     * plus this catch-up).
     */
    private static final double MAX_CATCH_UP = 2.0D;
    /**
     * The local timeline never runs more than this many ticks past the last server tick.
     */
    private static final int MAX_PREDICTION_TICKS = 6;
    /**
     * Fraction of the remaining origin gap closed each tick before landing; also halves the time
     * error when catching up.
     */
    private static final double ORIGIN_BLEND = 0.5D;
    private static final double TELEPORT_DISTANCE = 8.0D;
    private static final FrostMistDragonTrail.Point ZERO = new FrostMistDragonTrail.Point(0, 0, 0);

    private boolean ready;
    /**
     * Sticky once a sample at or after T_HIT reports a hit. Until then the local timeline is held
     * just below T_HIT and the target origin keeps following the server.
     */
    private boolean impactConfirmed;
    private int serverAge = -1;
    private int ticksWithoutSample;
    /** Local flight tick interpolated by the renderer. */
    private double age;
    private double previousAge;
    private FrostMistDragonTrail.Point origin;
    private FrostMistDragonTrail.Point previousOrigin;
    private FrostMistDragonTrail.Point targetOrigin;
    private FrostMistDragonTrail.Point pendingTranslation = ZERO;
    private final FrostMistDragonTrail trail = new FrostMistDragonTrail();

    /** Receives a sample, treating any sample at or after T_HIT as a hit. */
    public void receive(int sampleAge, FrostMistDragonTrail.Point sampleOrigin) {
        receive(sampleAge, sampleOrigin, sampleAge >= FrostMistDragonPath.T_HIT);
    }

    /**
     * Updates the target from a server sample. Stale, negative or non-finite samples are ignored.
     *
     * <p>An origin jump of at least {@link #TELEPORT_DISTANCE} is applied to the origin and trail
     * on the next tick instead of being blended. The first sample starts the timeline one tick
     * behind the server and fills the trail with the path up to that point.</p>
     */
    public void receive(int sampleAge, FrostMistDragonTrail.Point sampleOrigin, boolean impactSample) {
        // Samples must be strictly newer than the last accepted one, so duplicates and
        // out-of-order samples are dropped.
        if (sampleAge < 0 || sampleAge <= serverAge
            || !Double.isFinite(sampleOrigin.x())
            || !Double.isFinite(sampleOrigin.y())
            || !Double.isFinite(sampleOrigin.z())) {
            return;
        }
        serverAge = sampleAge;
        ticksWithoutSample = 0;
        // Once impact is confirmed the target origin is frozen and later samples only advance
        // serverAge.
        if (!impactConfirmed) {
            if (ready) {
                FrostMistDragonTrail.Point displacement = sampleOrigin.sub(targetOrigin);
                // Measured against the previous target, not the blended origin, so ordinary
                // blending lag never counts as a jump.
                if (displacement.length() >= TELEPORT_DISTANCE) {
                    // Jumps accumulate until the next tick applies them, so two jumps between
                    // ticks are both kept.
                    pendingTranslation = pendingTranslation.add(displacement);
                }
            }
            targetOrigin = sampleOrigin;
            // This branch only runs while unconfirmed, so once set the flag never clears.
            impactConfirmed = impactSample && sampleAge >= FrostMistDragonPath.T_HIT;
        }
        if (!ready) {
            ready = true;
            double limit = impactConfirmed ? FrostMistDragonPath.T_END : FrostMistDragonPath.T_HIT - 0.001D;
            // Starts one tick behind the server, e.g. first sample at tick 10 gives age 9; a first
            // sample at tick 0 clamps to 0.
            age = Math.max(0, Math.min(limit, sampleAge - 1));
            previousAge = age;
            previousOrigin = sampleOrigin;
            this.origin = sampleOrigin;
            // Fills whole ticks first, then the fractional age; if age is whole, the last record
            // is a duplicate and the trail ignores it.
            for (int t = 0; t <= (int) age; t++) {
                trail.record(head(t, this.origin));
            }
            trail.record(head(age, this.origin));
        }
    }

    /** Advances the local timeline by one client tick. */
    public void tick() {
        if (!ready) {
            return;
        }
        // Applied before previousOrigin is captured, so render interpolation does not sweep across
        // the jump.
        if (pendingTranslation.length() > 0) {
            origin = origin.add(pendingTranslation);
            trail.translate(pendingTranslation);
            pendingTranslation = ZERO;
        }
        previousAge = age;
        previousOrigin = origin;
        // Extrapolates the server tick by the ticks since its last sample, e.g. serverAge 20 with
        // 2 silent ticks gives 22.
        double expectedAge = Math.min(FrostMistDragonPath.T_END, serverAge + ticksWithoutSample);
        // Error relative to a normal one-tick step.
        double error = expectedAge - (age + 1.0D);
        double correction;
        if (error > 1.0D) {
            // E.g. error 3 gives correction 1.5, so age advances 2.5 this tick.
            correction = Math.min(MAX_CATCH_UP, error * ORIGIN_BLEND);
        } else {
            correction = Math.clamp(error, -MAX_TIME_CORRECTION, MAX_TIME_CORRECTION);
        }
        double limit = Math.min(FrostMistDragonPath.T_END, serverAge + MAX_PREDICTION_TICKS);
        if (!impactConfirmed) {
            limit = Math.min(limit, FrostMistDragonPath.T_HIT - 0.001D);
        }
        // The outer max keeps age from ever moving backwards, even if it already sits past the
        // limit.
        age = Math.max(age, Math.min(limit, age + 1.0D + correction));
        // Ramps from 0 at age 52 to 1 at age 57; e.g. age 54.5 gives 0.5, so blend is 0.75.
        double landing = Math.clamp((age - 52.0D) / 5.0D, 0.0D, 1.0D);
        double blend = impactConfirmed ? 1.0D : ORIGIN_BLEND + ORIGIN_BLEND * landing;
        origin = origin.lerp(targetOrigin, blend);
        // Incremented after expectedAge is computed; receive resets it to 0.
        ticksWithoutSample++;
        trail.record(head(age, origin));
    }

    public boolean ready() {
        return ready;
    }

    public double age() {
        return age;
    }

    public double previousAge() {
        return previousAge;
    }

    public FrostMistDragonTrail trail() {
        return trail;
    }

    /** Interpolates the flight tick between the previous and current tick. */
    public float renderedAge(float partialTick) {
        double partial = Math.clamp(partialTick, 0.0F, 1.0F);
        return (float) (previousAge + (age - previousAge) * partial);
    }

    public FrostMistDragonTrail.Point currentHead() {
        return head(age, origin);
    }

    /** Path head at the previous tick, relative to the previous origin. */
    public FrostMistDragonTrail.Point previousHead() {
        return head(previousAge, previousOrigin);
    }

    public FrostMistDragonPath.Sample pose() {
        return sample(age);
    }

    public FrostMistDragonPath.Sample previousPose() {
        return sample(previousAge);
    }

    /**
     * Linear interpolation between whole ticks; ticks past the table end clamp, so age 69 reads
     * ticks 69 and 69.
     */
    private static FrostMistDragonPath.Sample sample(double age) {
        int tick = (int) Math.floor(age);
        double partial = age - tick;
        FrostMistDragonPath.Sample a = FrostMistDragonPath.sample(tick);
        FrostMistDragonPath.Sample b = FrostMistDragonPath.sample(tick + 1);
        return new FrostMistDragonPath.Sample(
            a.x() + (b.x() - a.x()) * partial,
            a.y() + (b.y() - a.y()) * partial,
            a.z() + (b.z() - a.z()) * partial,
            (float) (a.yaw() + (b.yaw() - a.yaw()) * partial),
            (float) (a.pitch() + (b.pitch() - a.pitch()) * partial));
    }

    /**
     * Path offsets are origin-relative, so the head is the origin plus the sampled offset.
     */
    private static FrostMistDragonTrail.Point head(double age, FrostMistDragonTrail.Point origin) {
        FrostMistDragonPath.Sample sample = sample(age);
        return origin.add(new FrostMistDragonTrail.Point(sample.x(), sample.y(), sample.z()));
    }
}
