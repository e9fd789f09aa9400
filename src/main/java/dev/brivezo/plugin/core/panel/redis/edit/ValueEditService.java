package dev.brivezo.plugin.core.panel.redis.edit;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.RedisSession;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;
import dev.brivezo.plugin.core.panel.redis.value.ValueCodec;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

import lombok.extern.slf4j.Slf4j;

/**
 * Edits a Redis value the way a local file is edited: the value is written to a temporary file,
 * an editor is opened on it through the event bus, and each time the file is saved the value is
 * written back to Redis.
 *
 * <ul>
 *   <li>The temp file is polled; change detection (size + lastModified) lives in one place,
 *       {@link #localChanged}, and gates every Redis write.</li>
 *   <li>Writes are conflict-checked against the value last read; a changed key asks the user
 *       before it is overwritten.</li>
 * </ul>
 */
@Slf4j
public final class ValueEditService implements BrivezoEventListener {

    /** Values opened for editing are read in full — editing needs the whole value, unlike a view. */
    public static final int EDIT_ITEMS = 50_000;
    /**
     * 8 MiB cap on the bytes read for a value being edited.
     */
    public static final int EDIT_BYTES = 8 * 1024 * 1024;

    /**
     * How often the temp file is checked for a fresh save. The content is re-sent to Redis only when
     * the file's size or timestamp changed, so this does not drive Redis traffic.
     */
    private static final long POLL_MILLIS = 750;

    /**
     * After the editor signals it is closing, syncing continues this long so a save that raced the
     * close still lands.
     */
    private static final long CLOSE_GRACE_MILLIS = 1_500;

    private static final String EVENT_FULLSCREEN_CLOSE = "plugin.fullscreen.close";
    private static final String EVENT_EDIT = "mainpanel.edit";

    /** Characters that cannot appear in a file name on at least one supported OS. */
    private static final Pattern UNSAFE = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    /** Writes an edited value back, CAS-guarded against {@code expected}. {@code force} drops the guard. */
    @FunctionalInterface
    public interface Writer {
        RedisSession.WriteResult replace(RedisResource key, RedisValue expected, RedisValue edited, boolean force)
                throws Exception;
    }

    /** The places that need the user's attention. */
    public interface Prompts {

        /** The key changed on the server since it was read. True asks for an overwrite. */
        boolean confirmOverwrite(String keyName);

        /** Something worth telling the user. Callers supply the already-localized message. */
        void error(String title, String message);
    }

    private final Writer writer;
    private final Prompts prompts;

    /** One edited value. */
    static final class Session {
        final RedisResource key;
        final Path tempDir;
        final Path tempFile;

        /** The snapshot the Redis copy is known to match. */
        RedisValue expected;

        /** File state as of the last observed save — the gate for writing to Redis. */
        long lastSize;
        long lastModified;

        volatile boolean closing;
        volatile boolean stopped;
        /** The disk copy holds an edit Redis does not — keep the file so it is not lost. */
        volatile boolean unsaved;

        Session(RedisResource key, Path tempDir, Path tempFile, RedisValue expected) {
            this.key = key;
            this.tempDir = tempDir;
            this.tempFile = tempFile;
            this.expected = expected;
        }
    }

    private final Map<Path, Session> sessions = new ConcurrentHashMap<>();

    public ValueEditService(Writer writer, Prompts prompts) {
        this.writer = writer;
        this.prompts = prompts;
    }

    // ── opening ───────────────────────────────────────────────

    /** Writes the value to a temporary file, starts syncing it to Redis and returns the file to edit. */
    public Path edit(RedisResource key, BrivezoEventBus bus) {
        Session session;
        try {
            // Reading, encoding and the temp file all happen before anything is registered, so a
            // failure leaves no session or sync thread behind.
            session = prepare(key);
        } catch (ValueCodec.NotEditable e) {
            prompts.error(Messages.tr("edit.title"), e.getMessage());
            return null;
        } catch (Exception e) {
            log.warn("Could not open {} for editing: {}", key.getFullPath(), e.getMessage(), e);
            prompts.error(Messages.tr("edit.title"),
                    Messages.tr("edit.read.failed", key.getName(), String.valueOf(e.getMessage())));
            return null;
        }

        // Registered before the editor opens so a close event arriving right away still reaches
        // this session.
        sessions.put(session.tempFile, session);
        if (bus != null) {
            bus.emit(EVENT_EDIT,
                    Map.of("resource", new LocalEditResource(session.tempFile, key)), null);
        }

        // One virtual thread per edit; it owns the session until finish runs.
        Thread.ofVirtual().name("redis-edit-sync").start(() -> watch(session));
        return session.tempFile;
    }

    /** Loads the value and writes it into a fresh temporary file. */
    Session prepare(RedisResource key) throws Exception {
        // A value larger than these limits is read truncated; ValueCodec decides whether that can
        // be edited.
        RedisValue value = key.readValue(EDIT_ITEMS, EDIT_BYTES);
        String text = ValueCodec.toEditText(value);

        Path dir = Files.createTempDirectory("brivezo-redis-edit-");
        // The extension comes from the value type and text, so the editor can pick a matching
        // mode.
        Path file = dir.resolve(fileName(key.getName()) + ValueCodec.fileExtension(value.type(), text));
        Files.writeString(file, text, StandardCharsets.UTF_8);

        Session session = new Session(key, dir, file, value);
        // The stamp after writing the file is the baseline, so the initial write never counts as a
        // user save.
        recordStamp(session);
        return session;
    }

    /** A file-system safe rendition of the key name; binary keys rarely carry a usable one. */
    static String fileName(String keyName) {
        // Every unsafe character becomes an underscore; a null name is treated as empty.
        String safe = UNSAFE.matcher(keyName == null ? "" : keyName).replaceAll("_").strip();
        if (safe.length() > 80) {
            // Capped at 80 characters to keep the path within OS limits.
            safe = safe.substring(0, 80);
        }
        // An empty name or one ending in a dot gets "value" appended, since a trailing dot is a
        // problem on some systems.
        return safe.isEmpty() || safe.endsWith(".") ? safe + "value" : safe;
    }

    // ── sync ──────────────────────────────────────────────────

    private void watch(Session session) {
        long closingSince = 0;
        while (!session.stopped) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            // The grace period starts from the first poll that sees closing, so it can lag the
            // close by up to one poll interval.
            if (session.closing && closingSince == 0) {
                closingSince = System.currentTimeMillis();
            }
            // One more sync runs even on the poll that ends the grace period, so a last save is
            // still written.
            syncOnce(session);
            // the close grace period is over; stop syncing
            if (closingSince > 0 && System.currentTimeMillis() - closingSince >= CLOSE_GRACE_MILLIS) {
                session.stopped = true;
            }
        }
        finish(session);
    }

    void finish(Session session) {
        sessions.remove(session.tempFile);
        if (session.unsaved) {
            // an edit that is not on the server is on disk; deleting the directory would lose it
            log.info("Keeping {}: it holds an edit that is not on the server", session.tempFile);
        } else {
            cleanup(session);
        }
    }

    /** One save cycle. Returns nothing; every outcome is handled here. */
    void syncOnce(Session session) {
        // Stopped sessions write nothing, even if the file changed afterwards.
        if (session.stopped || !localChanged(session)) {
            return;
        }
        try {
            // The stamp is taken before reading so a save during the read shows up as a new change
            // on the next poll.
            recordStamp(session);
            String text = Files.readString(session.tempFile, StandardCharsets.UTF_8);

            RedisValue edited;
            try {
                edited = ValueCodec.fromEditText(session.expected.type(), text);
            } catch (IllegalArgumentException e) {
                // the text is not something that could be written; the file is the only copy now
                session.unsaved = true;
                prompts.error(Messages.tr("edit.save.title"),
                        Messages.tr("edit.parse.failed", session.key.getName(), e.getMessage()));
                return;
            }

            // The first attempt keeps the guard; only CHANGED prompts for an overwrite and any
            // other result counts as written.
            RedisSession.WriteResult result = writer.replace(session.key, session.expected, edited, false);
            if (result == RedisSession.WriteResult.CHANGED) {
                if (!prompts.confirmOverwrite(session.key.getName())) {
                    keep(session);
                    return;
                }
                // The forced retry must report WRITTEN; anything else keeps the file and stops
                // syncing.
                if (writer.replace(session.key, session.expected, edited, true)
                        != RedisSession.WriteResult.WRITTEN) {
                    keep(session);
                    return;
                }
            }
            // Cleared only after the write succeeded, so finish may delete the temp files.
            session.unsaved = false;
            // what the server now holds; the next conflict check compares against this
            session.expected = session.key.readValue(EDIT_ITEMS, EDIT_BYTES);
        } catch (Exception e) {
            log.warn("Saving {} to Redis failed: {}", session.key.getFullPath(), e.getMessage(), e);
            prompts.error(Messages.tr("edit.save.title"),
                    Messages.tr("edit.save.failed", session.key.getName(), String.valueOf(e.getMessage()),
                            session.tempFile.toString()));
            // Any failure, including the read-back, stops syncing for good and keeps the file on
            // disk.
            session.unsaved = true;
            session.stopped = true;
        }
    }

    private void keep(Session session) {
        // Stopping here means later saves to the file no longer reach Redis.
        session.unsaved = true;
        session.stopped = true;
        prompts.error(Messages.tr("edit.save.title"), Messages.tr("edit.skipped", session.tempFile.toString()));
    }

    /** The single place that decides whether the editor saved the file. */
    private static boolean localChanged(Session session) {
        try {
            BasicFileAttributes attrs = Files.readAttributes(session.tempFile, BasicFileAttributes.class);
            // Either size or timestamp changing counts as a save; an edit that preserves both goes
            // unnoticed.
            return attrs.size() != session.lastSize
                    || attrs.lastModifiedTime().toMillis() != session.lastModified;
        } catch (IOException e) {
            // the file cannot be observed right now; trying again later is cheaper than
            // guessing whether the content changed
            return false;
        }
    }

    private static void recordStamp(Session session) throws IOException {
        BasicFileAttributes attrs = Files.readAttributes(session.tempFile, BasicFileAttributes.class);
        session.lastSize = attrs.size();
        session.lastModified = attrs.lastModifiedTime().toMillis();
    }

    private static void cleanup(Session session) {
        try {
            Files.deleteIfExists(session.tempFile);
            // The directory is removed only when empty; deleteIfExists fails if the editor left
            // other files there.
            Files.deleteIfExists(session.tempDir);
        } catch (IOException e) {
            log.debug("Could not remove {}: {}", session.tempFile, e.getMessage());
        }
    }

    // ── lifecycle ─────────────────────────────────────────────

    /** Every open edit stops after the close grace period, with a final sync attempt. */
    public void stopAll() {
        // Only marks sessions; each watch thread ends its own after the grace period.
        for (Session session : sessions.values()) {
            session.closing = true;
        }
    }

    int openSessions() {
        return sessions.size();
    }

    /** A full-screen editor closing starts the close grace period for every open edit. */
    @Override
    public void handleMessage(Object source, String type, Map<String, Object> eventData, BrivezoPluginCallback callback) {
        if (EVENT_FULLSCREEN_CLOSE.equals(type)) {
            // Any full-screen close starts the grace period for every open edit, not just the one
            // closing.
            for (Session session : sessions.values()) {
                session.closing = true;
            }
        }
    }

    @Override
    public boolean isMessageSupported(String type) {
        return EVENT_FULLSCREEN_CLOSE.equals(type);
    }

    /** The edit file as a resource, with a uuid tied to the edited key. */
    public static final class LocalEditResource extends BrivezoResource {
        private static final long serialVersionUID = 1L;

        LocalEditResource(Path tempFile, RedisResource key) {
            super(tempFile);
            this.name = tempFile.getFileName().toString();
            // The uuid combines the key's uuid and the temp path, so two edits of one key stay
            // distinct.
            setUuid("redis:edit:" + key.getUuid() + ":" + tempFile);
            setFullPath(tempFile.toString());
            setFolder(false);
            setReadable(true);
            try {
                setLength(Files.size(tempFile));
            } catch (IOException e) {
                // A file that cannot be measured is reported as empty rather than failing the
                // resource.
                setLength(0);
            }
        }

        @Override
        public InputStream openInputStream(OpenOption... options) throws Exception {
            return Files.newInputStream(getPath(), options);
        }
    }
}
