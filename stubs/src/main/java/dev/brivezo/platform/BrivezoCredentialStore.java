package dev.brivezo.platform;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the commander's credential store, handed out by
 * {@link dev.brivezo.platform.plugin.BrivezoPluginContext#getCredentialStore()}: secrets kept in
 * memory per owner and name. The real commander keeps them in the system keychain.
 */
public class BrivezoCredentialStore {

    private final Map<String, char[]> secrets = new ConcurrentHashMap<>();

    public void store(String owner, String name, char[] secret) {
        secrets.put(owner + "/" + name, Arrays.copyOf(secret, secret.length));
    }

    /** A copy of the stored secret, or null when none is stored. */
    public char[] retrieve(String owner, String name) {
        char[] secret = secrets.get(owner + "/" + name);
        return secret == null ? null : Arrays.copyOf(secret, secret.length);
    }

    public void remove(String owner, String name) {
        secrets.remove(owner + "/" + name);
    }
}
