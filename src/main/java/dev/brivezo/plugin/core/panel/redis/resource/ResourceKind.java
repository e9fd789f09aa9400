package dev.brivezo.plugin.core.panel.redis.resource;

/** The kinds of rows in the Redis explorer tree. */
public enum ResourceKind {
    EXPLORER_ROOT,
    CONNECTION,
    DATABASE,
    FOLDER,
    KEY,
    /** A synthesized status row that is neither a folder nor readable. */
    LIMIT_MARKER
}
