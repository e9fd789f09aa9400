package dev.brivezo.plugin.core.panel.redis.connection;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The connection parts of a {@code redis://} or {@code rediss://} URI:
 * {@code redis[s]://[[user]:password@]host[:port][/db]}. The database number is not kept.
 */
public record RedisUri(String host, int port, boolean tls, String username, String password) {

    /** The parts of {@code text}, or null when it is not a redis:// or rediss:// URI. */
    public static RedisUri parse(String text) {
        if (text == null) {
            return null;
        }
        String uri = text.trim();
        String lower = uri.toLowerCase(Locale.ROOT);
        boolean tls = lower.startsWith("rediss://");
        if (!tls && !lower.startsWith("redis://")) {
            return null;
        }
        String rest = uri.substring(tls ? "rediss://".length() : "redis://".length());
        int slash = rest.indexOf('/');
        if (slash >= 0) {
            rest = rest.substring(0, slash);
        }
        String username = null;
        String password = null;
        // The last '@' ends the credentials, so a password holding an unencoded '@' still parses.
        int at = rest.lastIndexOf('@');
        if (at >= 0) {
            String credentials = rest.substring(0, at);
            rest = rest.substring(at + 1);
            int colon = credentials.indexOf(':');
            try {
                if (colon < 0) {
                    username = decode(credentials);
                } else {
                    // ":pass@" is a password alone.
                    username = colon == 0 ? null : decode(credentials.substring(0, colon));
                    password = decode(credentials.substring(colon + 1));
                }
            } catch (IllegalArgumentException e) {
                // A '%' not followed by two hex digits.
                return null;
            }
        }
        int port = RedisConnectionProfile.DEFAULT_PORT;
        int colon = rest.lastIndexOf(':');
        if (colon >= 0) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                return null;
            }
            rest = rest.substring(0, colon);
        }
        return rest.isEmpty() ? null : new RedisUri(rest, port, tls, username, password);
    }

    private static String decode(String part) {
        // '+' is a literal plus in a URI's user part, not a space as in a form.
        return URLDecoder.decode(part.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
