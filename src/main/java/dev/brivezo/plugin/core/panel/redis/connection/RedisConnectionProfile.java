package dev.brivezo.plugin.core.panel.redis.connection;

import com.fasterxml.jackson.annotation.JsonIgnore;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * One saved Redis connection. Stored as JSON by {@link ConnectionProfileStore}; the secret is never
 * part of it, it lives in the {@link CredentialStore} under the profile's id.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class RedisConnectionProfile {

    /** Redis's own default port, used when none is set. */
    public static final int DEFAULT_PORT = 6379;

    private String id;
    private String name;
    private String host;
    /** 0 when not set. */
    private int port;
    /** The server asks for a secret (a password, or an ACL user's password). */
    private boolean auth;
    /** ACL user; null or blank for password-only authentication. */
    private String username;
    private boolean tls;
    /** Splits key names into folders; ":" when empty. */
    private String separator;
    private boolean readOnly;

    // The derived values are ignored by Jackson so they are not stored beside the fields they
    // come from.

    @JsonIgnore
    public int getEffectivePort() {
        return port > 0 ? port : DEFAULT_PORT;
    }

    @JsonIgnore
    public String getEffectiveSeparator() {
        return separator == null || separator.isEmpty() ? ":" : separator;
    }

    /** "host:port", as shown in the Address column. */
    @JsonIgnore
    public String getDisplayTarget() {
        return host + ":" + getEffectivePort();
    }

    public boolean needsSecret() {
        return auth;
    }
}
