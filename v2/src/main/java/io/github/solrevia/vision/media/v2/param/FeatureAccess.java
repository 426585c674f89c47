package io.github.solrevia.vision.media.v2.param;

import java.util.Collections;
import java.util.Optional;
import java.util.Set;

/**
 * Named device features (GenICam nodes) of a camera.
 */
public interface FeatureAccess {

    boolean isAvailable(String name);

    /** Names of the features known to this access. */
    Set<String> names();

    Optional<Object> get(String name);

    void set(String name, Object value);

    /** Runs a command feature. */
    void execute(String commandName);

    /** An access with no features: nothing is available and set/execute do nothing. */
    static FeatureAccess noop() {
        return new FeatureAccess() {
            @Override
            public boolean isAvailable(String name) {
                return false;
            }

            @Override
            public Set<String> names() {
                return Collections.emptySet();
            }

            @Override
            public Optional<Object> get(String name) {
                return Optional.empty();
            }

            @Override
            public void set(String name, Object value) {
            }

            @Override
            public void execute(String commandName) {
            }
        };
    }
}
