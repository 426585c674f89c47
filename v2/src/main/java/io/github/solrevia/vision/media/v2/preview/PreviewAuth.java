/*
 * Holds an optional shared preview token and limits on HTTP and WebSocket clients. A null or blank
 * token turns checking off, so check accepts anything; otherwise the provided value must equal the
 * token exactly. Instances never change, and withMaxClients returns a new one.
 */
package io.github.solrevia.vision.media.v2.preview;

import java.util.Objects;

/**
 * Optional token auth for preview demo.
 */
public final class PreviewAuth {
    private final String token;
    private final int maxHttpClients;
    private final int maxWsClients;

    public PreviewAuth(String token, int maxHttpClients, int maxWsClients) {
        this.token = token;
        // A zero or negative limit falls back to 32.
        this.maxHttpClients = maxHttpClients > 0 ? maxHttpClients : 32;
        this.maxWsClients = maxWsClients > 0 ? maxWsClients : 32;
    }

    public static PreviewAuth open() {
        return new PreviewAuth(null, 32, 32);
    }

    public static PreviewAuth token(String token) {
        return new PreviewAuth(token, 32, 32);
    }

    public String token() {
        return token;
    }

    public boolean enabled() {
        return token != null && !token.isBlank();
    }

    public int maxHttpClients() {
        return maxHttpClients;
    }

    public int maxWsClients() {
        return maxWsClients;
    }

    public boolean check(String provided) {
        if (!enabled()) {
            return true;
        }
        // When checking is on, a null provided value always fails.
        return Objects.equals(token, provided);
    }

    public PreviewAuth withMaxClients(int http, int ws) {
        return new PreviewAuth(token, http, ws);
    }
}
