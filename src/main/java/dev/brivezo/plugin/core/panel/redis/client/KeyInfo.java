package dev.brivezo.plugin.core.panel.redis.client;

/**
 * The per-key facts the panel rows show, as gathered by
 * {@link RedisSession#describe}.
 */
public record KeyInfo(byte[] key, String typeName, KeyType type,
                      long ttlMillis, long length) {

    /** TTL sentinel: no expiry (PTTL answers -1). */
    public static final long NO_EXPIRY = -1L;
}
