package io.github.solrevia.vision.media.v2.api;

import java.time.Duration;
import java.util.Objects;

/**
 * How {@link Camera#reconnect()} retries: whether it may, how many attempts, and the wait before
 * each retry (the base delay times the attempt number: 1x, 2x, 3x, ...). Immutable.
 */
public final class ReconnectPolicy {

    private static final ReconnectPolicy DISABLED = new ReconnectPolicy(false, 0, Duration.ZERO);
    private static final ReconnectPolicy DEFAULTS = new ReconnectPolicy(true, 3, Duration.ofSeconds(1));

    private final boolean enabled;
    private final int maxAttempts;
    private final Duration delay;

    private ReconnectPolicy(boolean enabled, int maxAttempts, Duration delay) {
        this.enabled = enabled;
        this.maxAttempts = maxAttempts;
        this.delay = delay;
    }

    /** Enabled: 3 attempts, 1 s base delay. */
    public static ReconnectPolicy defaults() {
        return DEFAULTS;
    }

    /** reconnect() does nothing and returns false. */
    public static ReconnectPolicy disabled() {
        return DISABLED;
    }

    /** Enabled, with the given number of attempts (at least 1) and base delay between them. */
    public static ReconnectPolicy of(int maxAttempts, Duration delay) {
        return new ReconnectPolicy(true, Math.max(1, maxAttempts), Objects.requireNonNull(delay, "delay"));
    }

    public boolean enabled() {
        return enabled;
    }

    public int maxAttempts() {
        return maxAttempts;
    }

    /** The wait after the failed attempt with the given 0-based index. */
    public Duration delayForAttempt(int attempt) {
        return delay.multipliedBy(Math.max(0, attempt) + 1L);
    }
}
