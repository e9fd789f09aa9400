package dev.brivezo.plugin.core.panel.redis.client;

import redis.clients.jedis.exceptions.JedisAccessControlException;
import redis.clients.jedis.exceptions.JedisConnectionException;
import redis.clients.jedis.exceptions.JedisDataException;

/**
 * Turns a connection or read failure into text people can act on, clipped to a
 * readable length.
 */
public final class ErrorText {

    /**
     * Maximum characters kept; longer text is cut at 600 and gets "..." appended.
     */
    private static final int MAX = 600;

    private ErrorText() {
    }

    /** One-line, user-facing description of {@code e}. */
    public static String describe(final Throwable e) {
        // Checked before the connection case, since an auth failure can also arrive wrapped in a
        // connection exception.
        if (isAuthenticationFailure(e)) {
            return clip("Authentication failed: " + innermost(e));
        }
        if (e instanceof JedisConnectionException) {
            return clip("Could not reach the server: " + innermost(e));
        }
        final String message = e.getMessage();
        // A blank or null message falls back to the class name, so the text is never empty.
        return clip(message == null || message.isBlank() ? e.getClass().getSimpleName() : message);
    }

    public static boolean isAuthenticationFailure(final Throwable e) {
        // Walks the whole cause chain, as the auth error may sit below a wrapper.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof JedisAccessControlException) {
                return true;
            }
            final String message = t.getMessage();
            if (t instanceof JedisDataException && message != null
                    && (message.startsWith("NOAUTH") || message.startsWith("WRONGPASS"))) {
                return true;
            }
        }
        return false;
    }

    static String innermost(final Throwable e) {
        // Walk to the last cause that carries text: that is the useful part
        // (e.g. the reason a TLS handshake failed).
        Throwable deepest = e;
        // Keeps going past the first match so the deepest cause that has text wins.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && !t.getMessage().isBlank()) {
                deepest = t;
            }
        }
        final String message = deepest.getMessage();
        if (message == null || message.isBlank()) {
            return deepest.getClass().getSimpleName();
        }
        // Plain JDK exceptions get their class name prefixed, since their
        // message alone can be ambiguous; anything else shows only the message.
        final boolean plainJava = deepest.getClass().getName().startsWith("java.");
        return plainJava ? deepest.getClass().getSimpleName() + ": " + message : message;
    }

    private static String clip(final String text) {
        // Cuts by UTF-16 chars, so a surrogate pair at the cut may be split.
        return text.length() <= MAX ? text : text.substring(0, MAX) + "...";
    }
}
