package dev.brivezo.plugin.core.panel.redis;

import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoContextMenuItem;
import dev.brivezo.platform.plugin.BrivezoMenuResource;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.QuickViewBrivezoPlugin;
import dev.brivezo.plugin.core.panel.redis.client.ErrorText;
import dev.brivezo.plugin.core.panel.redis.client.KeyInfo;
import dev.brivezo.plugin.core.panel.redis.client.KeyType;
import dev.brivezo.plugin.core.panel.redis.client.RedisSession;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionProfileStore;
import dev.brivezo.plugin.core.panel.redis.connection.ConnectionRegistry;
import dev.brivezo.plugin.core.panel.redis.connection.CredentialStore;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.edit.ValueEditService;
import dev.brivezo.plugin.core.panel.redis.keys.KeyNames;
import dev.brivezo.plugin.core.panel.redis.keys.KeyTree;
import dev.brivezo.plugin.core.panel.redis.panel.ConnectionEditorDialog;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;
import dev.brivezo.plugin.core.panel.redis.resource.ResourceKind;
import dev.brivezo.plugin.core.panel.redis.transfer.RedisTransfer;

import java.awt.BorderLayout;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import lombok.extern.slf4j.Slf4j;

/**
 * Redis file-panel plugin: an explorer that starts at a list of connections,
 * lists the databases of a connected server, and browses each database as a
 * folder tree delimited by a per-connection separator.
 *
 * <p>This class handles UI wiring and navigation. Connections, key scanning,
 * value editing and transfer are delegated to helper classes; the connection
 * editor comes from {@code redis.panel}. Deletes respect the read-only flag
 * and ask the host to refresh the panel afterwards; sessions are opened lazily
 * per connection and kept in the {@link ConnectionRegistry}.
 */
@Slf4j
public final class RedisFilePanelPlugin implements FilePanelBrivezoPlugin {

	/** Default for {@link #scanCap}: raw keys a scan looks at before capping the listing. */
	static final int SCAN_CAP = 50_000;
	/** Keys described per batch while listing a folder. */
	static final int DESCRIBE_BATCH = 1000;
	/** Keys deleted per DEL batch. */
	static final int DELETE_BATCH = 1000;

	// ---- context-menu action types (local) ----
	private static final String ACTION_NEW_CONNECTION = "redis.newConnection";
	private static final String ACTION_EDIT_CONNECTION = "redis.editConnection";
	private static final String ACTION_DELETE_CONNECTION = "redis.deleteConnection";
	private static final String ACTION_DISCONNECT = "redis.disconnect";
	private static final String ACTION_COPY_KEY_NAME = "redis.copyKeyName";

	// ---- host action types ----
	private static final String ACTION_EDIT = "filepanel.edit";
	private static final String ACTION_DELETE = "filepanel.delete";
	// Same delete semantics as ACTION_DELETE here.
	private static final String ACTION_DELETE_PERMANENT = "filepanel.deletePermanent";
	private static final String ACTION_COPY = "filepanel.copy";
	// Sent to another plugin's act() with the source keys to copy into its panel.
	private static final String ACTION_ACCEPT_COPY = "accept.copy";

	// ---- host event types ----
	/** Event that asks the host to re-list a plugin's panel. */
	private static final String EVENT_REFRESH = "refresh.plugin.file.panel";

	/** Prefix of sort menu actions: followed by the criterion and, optionally,
	 *  {@code :} and a column label. */
	private static final String EVENT_SORT_PREFIX = "filepanel.sort:";

	/** Column labels of key listings: name, type, size, TTL. */
	private static final List<String> KEY_COLUMNS = List.of("Name", "Type", "Size", "TTL");

	/** Per-instance identifier, also carried by the refresh event. */
	private final String uuid = UUID.randomUUID().toString();

	/** Session factory handed to the {@link ConnectionRegistry}; null in
	 *  production, where the registry uses its default. */
	private final ConnectionRegistry.SessionFactory sessionFactory;

	// ---- wired at preinit ----
	private BrivezoPluginContext context;
	private ConnectionProfileStore profileStore;
	private CredentialStore credentialStore;
	private RedisTransfer transfer;
	private ConnectionRegistry connectionRegistry;
	private ValueEditService editService;

	// ---- per-panel state ----
	/** Volatile: set on focus callbacks and read from other threads. */
	private volatile boolean focused;
	private volatile RedisResource currentResource;

	/** Raw keys a scan looks at before capping the listing. */
	int scanCap = SCAN_CAP;

	/** The resource a menu acts on: the entry under the cursor, else the
	 *  panel's current location. */
	private RedisResource menuTarget(BrivezoResource focusedResource) {
		// Without a RedisResource under the cursor, menus act on the current location, which may
		// be null before preinit.
		return focusedResource instanceof RedisResource r ? r : currentResource;
	}

	/** Whether the menu was opened on a connection row. */
	private static boolean isConnectionFocused(BrivezoResource focusedResource) {
		return focusedResource instanceof RedisResource r && r.getKind() == ResourceKind.CONNECTION;
	}

	/** Entries that may be deleted: keys or folders, never the ".." row, and
	 *  never anything on a read-only connection. */
	private static boolean isDeletable(BrivezoResource focusedResource) {
		// Both the ".." check and the read-only check are needed, because folder rows carry their
		// connection's read-only flag.
		return focusedResource instanceof RedisResource r && !"..".equals(r.getName())
				&& (r.isKey() || r.getKind() == ResourceKind.FOLDER) && !r.isReadOnly();
	}

	/** Keys on a writable connection whose type has an editor. */
	private static boolean isEditable(BrivezoResource focusedResource) {
		return focusedResource instanceof RedisResource r && r.isKey() && !r.isReadOnly()
				&& r.getKeyType() != null && r.getKeyType().editable();
	}

	/** A sort menu entry whose action encodes the criterion and optional column label. */
	private static BrivezoMenuResource sort(String label, String accelKey, String criterion, String column) {
		// For example "name" with column "Name" gives "filepanel.sort:name:Name", and "unsorted"
		// with no column gives "filepanel.sort:unsorted".
		return new BrivezoMenuResource(label, accelKey, EVENT_SORT_PREFIX + criterion
				+ (column == null ? "" : ":" + column));
	}

	/** Sort entries for the current location; size sorting only where keys are listed. */
	private void addSortItems(List<BrivezoMenuResource> items) {
		RedisResource here = currentResource;
		if (here == null) {
			return;
		}
		items.add(sort(Messages.tr("sort.name"), "Ctrl+F3", "name", "Name"));
		// Size sorting is offered only on key listings, where a Size column exists.
		if (here.getKind() == ResourceKind.DATABASE || here.getKind() == ResourceKind.FOLDER) {
			items.add(sort(Messages.tr("sort.size"), "Ctrl+F6", "size", "Size"));
		}
		items.add(sort(Messages.tr("sort.unsort"), "Ctrl+F7", "unsorted", null));
		items.add(sort(Messages.tr("sort.dialog"), "Ctrl+F12", "dialog", null));
	}

	/** Thrown when the user cancels the secret prompt: the open unwinds without
	 *  an error dialog and returns empty data. No stack trace -- cancelling is a
	 *  routine outcome. */
	private static final class ConnectCancelled extends Exception {
		private static final long serialVersionUID = 1L;

		ConnectCancelled() {
			// Suppression and the stack trace are disabled, so throwing this is cheap and it never
			// logs a trace.
			super("cancelled", null, false, false);
		}
	}

	/** What a prompt took: the typed text ({@code null} if it was left empty)
	 *  and whether the user ticked "remember". */
	record SecretPrompt(String secret, boolean remember) {
	}

	/**
	 * Supplies the secret for a connection. Returns null to cancel. Swappable
	 * so credential handling can run without a display.
	 */
	Function<String, SecretPrompt> secretPrompter = RedisFilePanelPlugin::promptForSecret;

	/** Profiles whose stored secret the server refused; the next connect
	 *  prompts instead of reusing the stored secret. */
	private final Set<String> refusedStored = ConcurrentHashMap.newKeySet();

	/** Production constructor. */
	public RedisFilePanelPlugin() {
		this(null);
	}

	/** Lets a custom {@link ConnectionRegistry.SessionFactory} be injected. */
	RedisFilePanelPlugin(ConnectionRegistry.SessionFactory sessionFactory) {
		this.sessionFactory = sessionFactory;
	}

	// -------------------------------------------------------------------------
	// Lifecycle
	// -------------------------------------------------------------------------

	/**
	 * Wires the stores, the connection registry and the edit service, and
	 * starts at the explorer root.
	 */
	@Override
	public void preinit(BrivezoPluginContext context) {
		Messages.use(context.getLocale());
		this.context = context;

		this.profileStore = new ConnectionProfileStore(context.getSettings());
		this.credentialStore = new CredentialStore(context.getCredentialStore());
		this.transfer = new RedisTransfer(profileStore, credentialStore);
		this.connectionRegistry = sessionFactory == null
				? new ConnectionRegistry()
				: new ConnectionRegistry(sessionFactory);
		// Overwrite conflicts are confirmed through the same Yes/No dialog, so a headless JVM
		// answers No and does not overwrite.
		this.editService = new ValueEditService(this::writeKey, new ValueEditService.Prompts() {
			@Override
			public boolean confirmOverwrite(String keyName) {
				return confirm(Messages.tr("edit.conflict.title"), Messages.tr("edit.conflict", keyName));
			}

			@Override
			public void error(String title, String message) {
				showErrorDialog(title, message);
			}
		});
		if (context.getEventBus() != null) {
			context.getEventBus().subscribe(editService);
		}
		// A fresh instance starts at the explorer root.
		this.currentResource = RedisResource.explorerRoot();
		log.info("Redis Explorer panel plugin loaded");
	}

	@Override
	public void init() {
		// All wiring happens in preinit.
	}

	@Override
	public void unload() {
		// Editors are stopped before the sessions they write through are disconnected.
		editService.stopAll();
		if (context != null && context.getEventBus() != null) {
			context.getEventBus().unsubscribe(editService);
		}
		connectionRegistry.disconnectAll();
		log.info("Redis Explorer panel plugin unloaded");
	}

	@Override
	public BrivezoPluginContext getContext() {
		return context;
	}

	@Override
	public String uuid() {
		return uuid;
	}

	// -------------------------------------------------------------------------
	// Focus and identity
	// -------------------------------------------------------------------------

	@Override
	public boolean onFocusGained() {
		focused = true;
		return true;
	}

	@Override
	public void onFocusLost() {
		focused = false;
	}

	@Override
	public boolean isFocused() {
		return focused;
	}

	@Override
	public void closeResource() {
		// Nothing to release.
	}

	@Override
	public BrivezoResource getCurrentResource() {
		return currentResource;
	}

	@Override
	public boolean supports(BrivezoResource resource) {
		return resource instanceof RedisResource;
	}

	@Override
	public MenuItemsHolder getPluginMenuItems() {
		MenuItem item = new MenuItem();
		item.setText("Redis Explorer");
		item.setPath(RedisResource.explorerRoot());
		item.setUuid("dev.brivezo.plugin.core.panel.redis:explorer");

		MenuItemsHolder holder = new MenuItemsHolder();
		holder.setTitle("Redis");
		holder.setMenuItems(List.of(item));
		return holder;
	}

	// -------------------------------------------------------------------------
	// Navigation
	// -------------------------------------------------------------------------

	@Override
	public BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled) {
		return openResource(resourceToOpen, cancelled, null);
	}

	@Override
	public BrivezoResourceData openResource(BrivezoResource resourceToOpen, AtomicBoolean cancelled, EntrySink sink) {
		if (!(resourceToOpen instanceof RedisResource redis)) {
			return null;
		}
		try {
			return switch (redis.getKind()) {
				case EXPLORER_ROOT -> listConnections(sink);
				case CONNECTION -> listDatabases(redis, sink);
				case DATABASE, FOLDER -> listKeys(redis, cancelled, sink);
				// Null tells the host that keys and limit markers cannot be opened.
				case KEY, LIMIT_MARKER -> null; // not containers: nothing to list
			};
		} catch (ConnectCancelled cancelledByUser) {
			// Cancelling the secret prompt is not an error: no dialog.
			return new BrivezoResourceData();
		} catch (Exception e) {
			log.error("Failed to open Redis resource {}: {}", redis.getFullPath(), e.getMessage(), e);
			// Only sessions of authentication failures are dropped; other errors keep the session
			// so the next open can reuse it.
			if (ErrorText.isAuthenticationFailure(e) && redis.getProfileId() != null) {
				// Drop the session so the next open connects (and prompts) again.
				connectionRegistry.disconnect(redis.getProfileId());
			}
			showErrorDialog(Messages.tr("panel.title"),
					Messages.tr("error.open", redis.getName(), ErrorText.describe(e)));
			return new BrivezoResourceData();
		}
	}

	/**
	 * A fresh listing seeded with the column names, which are also published
	 * through the sink.
	 */
	private static BrivezoResourceData listing(List<String> columns, EntrySink sink) {
		BrivezoResourceData data = new BrivezoResourceData();
		data.getColumnNames().addAll(columns);
		if (sink != null) {
			sink.columns(columns);
		}
		return data;
	}

	private static void add(BrivezoResourceData data, EntrySink sink, BrivezoResource entry) {
		data.getEntries().add(entry);
		if (sink != null) {
			sink.add(entry);
		}
	}

	/** Root level: saved connections only; connects to nothing. */
	private BrivezoResourceData listConnections(EntrySink sink) {
		BrivezoResourceData data = listing(List.of("Name", "Status", "Address"), sink);
		for (RedisConnectionProfile profile : profileStore.loadAll()) {
			RedisResource entry = RedisResource.connection(profile);
			entry.getMetadata().put("Status",
					connectionRegistry.isConnected(profile.getId()) ? Messages.tr("status.connected") : "");
			add(data, sink, entry);
		}
		// The root is set even when profiles fail to load only if loadAll returns normally; an
		// exception propagates to openResource.
		currentResource = RedisResource.explorerRoot();
		return data;
	}

	/** Connection level: a ".." row plus one entry per database with its key
	 *  count. Connects on demand. */
	private BrivezoResourceData listDatabases(RedisResource connectionRes, EntrySink sink) throws Exception {
		String profileId = connectionRes.getProfileId();
		RedisConnectionProfile profile = profileStore.findById(profileId);
		if (profile == null) {
			// A profile deleted while its row was shown lists as empty instead of failing to
			// connect.
			return new BrivezoResourceData(); // profile no longer exists
		}
		RedisSession session = ensureConnected(profileId);

		int databases = session.databaseCount();
		long[] keys = session.keyCounts(databases);
		BrivezoResourceData data = listing(List.of("Name", "Keys"), sink);
		add(data, sink, RedisResource.parentEntry(RedisResource.explorerRoot()));
		for (int db = 0; db < databases; db++) {
			add(data, sink, RedisResource.database(profileId, db, profile.isReadOnly(), keys[db]));
		}
		// Set after listing succeeds, so a connection failure does not move the panel.
		currentResource = RedisResource.connection(profile);
		return data;
	}

	/**
	 * A keys level: scan the subtree into this level's child folders and direct
	 * keys, then describe the keys in batches. Rows stream through {@code sink}
	 * batch by batch. A scan that hits {@link #scanCap} still returns what it
	 * has, followed by a limit marker. Cancelling yields an empty listing.
	 */
	private BrivezoResourceData listKeys(RedisResource folderRes, AtomicBoolean cancelled, EntrySink sink) throws Exception {
		String profileId = folderRes.getProfileId();
		RedisConnectionProfile profile = profileStore.findById(profileId);
		if (profile == null) {
			return new BrivezoResourceData();
		}
		RedisSession session = ensureConnected(profileId);

		int db = folderRes.getDb();
		boolean readOnly = profile.isReadOnly();
		byte[] separator = KeyNames.bytes(profile.getEffectiveSeparator());
		// An empty prefix at database level makes the scan cover every key in the database.
		byte[] prefix = folderRes.getKind() == ResourceKind.DATABASE ? new byte[0] : folderRes.getBytes();

		KeyTree.Level level = KeyTree.scan(session, db, prefix, separator, scanCap, cancelled, null);

		// A cancelled scan yields a partial subtree: answer nothing instead.
		if (level.cancelled()) {
			return new BrivezoResourceData();
		}
		BrivezoResourceData data = listing(KEY_COLUMNS, sink);
		add(data, sink, RedisResource.parentEntry(parentOf(profile, folderRes, separator)));

		for (KeyTree.Folder folder : level.folders()) {
			add(data, sink, RedisResource.folder(profileId, db, readOnly, folder, level.capped()));
		}

		List<byte[]> keys = level.keys();
		// Describing in slices of DESCRIBE_BATCH bounds each server round trip; 2,500 keys take
		// three calls of 1000, 1000 and 500.
		for (int from = 0; from < keys.size(); from += DESCRIBE_BATCH) {
			// Rows from earlier batches have already reached the sink; only the returned data is
			// emptied.
			if (isCancelled(cancelled)) { // the user left: stop between batches
				return new BrivezoResourceData();
			}
			for (KeyInfo info : session.describe(db, keys.subList(from, Math.min(keys.size(), from + DESCRIBE_BATCH)))) {
				if (info.type() == KeyType.NONE) {
					continue; // the key vanished after the scan found it
				}
				add(data, sink, RedisResource.key(profileId, db, readOnly, prefix, info)
						.withReader(this::readKey));
			}
		}

		// The marker goes last so it follows every real entry; the count is formatted with the
		// root locale, for example 50,000.
		if (level.capped()) {
			add(data, sink, RedisResource.limitMarker(profileId, db, prefix,
					Messages.tr("keys.limit", String.format(java.util.Locale.ROOT, "%,d", level.scanned()))));
		}
		// The current location is set only after a full listing, so a failed or cancelled open
		// leaves the previous location in place.
		currentResource = folderRes.getKind() == ResourceKind.DATABASE
				? RedisResource.database(profileId, db, readOnly)
				: folderAt(profile, db, prefix, separator);
		return data;
	}

	/** Parent of a keys level (the ".." target). */
	static RedisResource parentOf(RedisConnectionProfile profile, RedisResource res, byte[] separator) {
		int db = res.getDb();
		if (res.getKind() == ResourceKind.DATABASE) {
			return RedisResource.connection(profile);
		}
		// folder path minus its trailing segment: "session:" -> database, "a:b:" -> "a:".
		byte[] prefix = res.getBytes();
		// Walk back from just before the trailing separator, so "a:b:" with ":" starts the search
		// at index 3 and finds the ":" at 1, giving parent "a:"; no earlier separator means the
		// parent is the database.
		int start = prefix.length - separator.length;
		int at = lastSeparatorBefore(prefix, separator, start);
		if (at < 0) {
			return RedisResource.database(profile.getId(), db, profile.isReadOnly());
		}
		return folderAt(profile, db, java.util.Arrays.copyOf(prefix, at + separator.length), separator);
	}

	/** The folder resource for an arbitrary subtree prefix. */
	static RedisResource folderAt(RedisConnectionProfile profile, int db, byte[] prefix, byte[] separator) {
		// For "a:b:" with ":" the segment ends at 3 and starts after the ":" at 1, giving "b"; a
		// prefix shorter than the separator yields an empty segment rather than a negative range.
		int end = prefix.length - separator.length;   // skip the prefix's trailing separator
		int start = lastSeparatorBefore(prefix, separator, end);
		int from = start < 0 ? 0 : start + separator.length;
		String segment = end < from ? "" : KeyNames.display(java.util.Arrays.copyOfRange(prefix, from, end));
		return RedisResource.folder(profile.getId(), db, profile.isReadOnly(), prefix, segment);
	}

	/** Last index below {@code end} at which {@code separator} starts, or -1. */
	private static int lastSeparatorBefore(byte[] bytes, byte[] separator, int end) {
		int at = -1;
		// Every occurrence below end is visited and the last one kept; the search restarts one
		// byte after each hit, so overlapping separator matches are also seen.
		for (int i = KeyNames.indexOf(bytes, separator, 0); i >= 0 && i < end;
				i = KeyNames.indexOf(bytes, separator, i + 1)) {
			at = i;
		}
		return at;
	}

	// A null flag means the operation cannot be cancelled.
	private static boolean isCancelled(AtomicBoolean cancelled) {
		return cancelled != null && cancelled.get();
	}

	/** Value source for a lazy {@link RedisResource#withReader} key entry:
	 *  connects and reads only when the contents are needed. */
	RedisValue readKey(RedisResource key, int itemCap, int byteCap) throws Exception {
		return ensureConnected(key.getProfileId()).read(key.getDb(), key.getBytes(), itemCap, byteCap);
	}

	/** Write sink for {@link #editService}: replaces the key's value, checking
	 *  it against {@code expected} unless {@code force} is set. */
	private RedisSession.WriteResult writeKey(RedisResource key, RedisValue expected,
											  RedisValue value, boolean force) throws Exception {
		return ensureConnected(key.getProfileId()).replace(key.getDb(), key.getBytes(),
				expected, value, force);
	}

	/** Lazy connection: reuse the registered session or open one.
	 *
	 *  <p>Several threads may get here for the same profile at once; the
	 *  per-profile lock plus {@link #connectOnce}'s recheck makes the later ones
	 *  reuse the first one's session instead of opening their own. */
	private RedisSession ensureConnected(String profileId) throws Exception {
		RedisSession existing = connectionRegistry.get(profileId);
		if (existing != null) {
			return existing;
		}
		// The per-profile lock keeps concurrent first opens from each creating a session; the
		// check before it lets the common connected case skip locking.
		synchronized (connectionRegistry.lockFor(profileId)) {
			return connectOnce(profileId);
		}
	}

	private RedisSession connectOnce(String profileId) throws Exception {
		RedisSession existing = connectionRegistry.get(profileId);
		// The second lookup under the lock is what makes the unlocked check above sound.
		if (existing != null) { // another thread connected while this one waited
			return existing;
		}
		RedisConnectionProfile profile = profileStore.findById(profileId);
		if (profile == null) {
			throw new IllegalStateException("Unknown connection: " + profileId);
		}

		// A stored secret that the server refused is not reused: the user is
		// asked instead, with the refusal in the prompt text.
		String secret;
		boolean fromStore;
		SecretPrompt typed = null;
		boolean refused = refusedStored.contains(profileId);
		// A stored secret is loaded only for a profile that needs one and whose stored secret was
		// not refused; a refused profile always prompts, even if it does not declare a secret.
		secret = profile.needsSecret() && !refused ? credentialStore.loadPassword(profileId) : null;
		fromStore = secret != null;
		// The prompt also runs for a refused profile that no longer declares a secret, so the user
		// can supply one after the refusal.
		if (secret == null && (profile.needsSecret() || refused)) {
			typed = askSecret(Messages.tr(refused ? "secret.prompt.refused" : "secret.prompt", profile.getName()));
			secret = typed.secret();
		}
		RedisSession session;
		try {
			session = connectionRegistry.connect(profile, secret);
		} catch (Exception e) {
			// Non-authentication errors and failures with a typed secret propagate unchanged; only
			// a failure with a stored secret or no secret gets one retry with a prompt.
			if (!ErrorText.isAuthenticationFailure(e) || typed != null) {
				throw e;
			}
			// Authentication failed without a typed secret: prompt exactly once.
			// A typed secret is never retried, so a mistake is not looped on.
			if (fromStore) {
				refusedStored.add(profileId);
			}
			typed = askSecret(Messages.tr(fromStore ? "secret.prompt.refused" : "secret.prompt.required",
					profile.getName()));
			secret = typed.secret();
			session = connectionRegistry.connect(profile, secret);
		}
		// Any successful connect clears the refusal, whichever secret was used.
		refusedStored.remove(profileId);
		// Only a typed secret the server accepted is persisted; a profile that
		// turned out to need one is marked as using authentication.
		if (typed != null && secret != null) {
			if (!profile.isAuth()) {
				profile.setAuth(true);
				profileStore.update(profile);
			}
			if (typed.remember()) {
				warnIfNotStored(credentialStore.savePassword(profileId, secret.toCharArray()));
			} else {
				// Unticked checkbox = "forget": a stale entry must not come back.
				credentialStore.deletePassword(profileId);
			}
		}
		return session;
	}

	private SecretPrompt askSecret(String prompt) throws ConnectCancelled {
		SecretPrompt result = secretPrompter.apply(prompt);
		if (result == null) {
			throw new ConnectCancelled();
		}
		return result;
	}

	// -------------------------------------------------------------------------
	// Path, header, selection summary
	// -------------------------------------------------------------------------

	@Override
	public String getCurrentLocationDisplayText() {
		RedisResource r = currentResource;
		if (r == null || r.getKind() == ResourceKind.EXPLORER_ROOT) {
			return Messages.tr("panel.title");
		}
		String connection = connectionDisplayName(r.getProfileId());
		return switch (r.getKind()) {
			case CONNECTION -> connection;
			case DATABASE -> connection + " / db" + r.getDb();
			case FOLDER -> connection + " / db" + r.getDb() + " / " + KeyNames.display(r.getBytes());
			default -> r.getFullPath();
		};
	}

	/** Counts keys when the selection holds only keys, otherwise items. */
	@Override
	public String getSelectionSummaryText(List<BrivezoResource> selectedResources) {
		if (selectedResources == null || selectedResources.isEmpty()) {
			return "";
		}
		long keys = 0;
		long folders = 0;
		for (BrivezoResource r : selectedResources) {
			if (r instanceof RedisResource rr && rr.getKind() == ResourceKind.FOLDER) {
				folders++;
			} else if (r instanceof RedisResource rr && rr.isKey()) {
				keys++;
			}
		}
		// Any folder or non-key row in the selection makes the summary count items instead of
		// keys.
		if (folders > 0 || keys != selectedResources.size()) {
			return selectedResources.size() == 1
					? Messages.tr("summary.items.one")
					: Messages.tr("summary.items.many", String.valueOf(selectedResources.size()));
		}
		return keys == 1
				? Messages.tr("summary.keys.one")
				: Messages.tr("summary.keys.many", String.valueOf(keys));
	}

	private String connectionDisplayName(String profileId) {
		RedisConnectionProfile profile = profileStore.findById(profileId);
		return profile != null ? profile.getName() : String.valueOf(profileId);
	}

	// -------------------------------------------------------------------------
	// Menus and actions
	// -------------------------------------------------------------------------

	@Override
	public List<BrivezoMenuResource> menuItems(BrivezoResource focusedCursorResource) {
		List<BrivezoMenuResource> items = new ArrayList<>();
		addSortItems(items);
		RedisResource target = menuTarget(focusedCursorResource);
		if (target == null) {
			return items;
		}
		switch (target.getKind()) {
			case EXPLORER_ROOT, CONNECTION -> {
				items.add(new BrivezoMenuResource(Messages.tr("menu.new.connection"), "F7", ACTION_NEW_CONNECTION));
				// Edit and delete only apply to a connection row under the cursor.
				if (isConnectionFocused(focusedCursorResource)) {
					items.add(new BrivezoMenuResource(Messages.tr("menu.edit.connection"), "F4", ACTION_EDIT_CONNECTION));
					items.add(new BrivezoMenuResource(Messages.tr("menu.delete.connection"), "F8", ACTION_DELETE_CONNECTION));
				}
			}
			case DATABASE, FOLDER, KEY -> {
				if (isEditable(focusedCursorResource)) {
					items.add(new BrivezoMenuResource(Messages.tr("menu.edit"), "F4", ACTION_EDIT));
				}
				// Only keys copy.
				if (focusedCursorResource instanceof RedisResource r && r.isKey()) {
					items.add(new BrivezoMenuResource(Messages.tr("menu.copy"), "F5", ACTION_COPY));
				}
				if (isDeletable(focusedCursorResource)) {
					items.add(new BrivezoMenuResource(Messages.tr("menu.delete"), "F8", ACTION_DELETE));
				}
			}
		}
		return items;
	}

	@Override
	public List<BrivezoContextMenuItem> contextMenuItems(BrivezoResource focusedResource,
													   List<BrivezoResource> selectedResources) {
		RedisResource target = menuTarget(focusedResource);
		if (target == null) {
			return List.of();
		}
		BrivezoContextMenuItem newConnection = BrivezoContextMenuItem.builder()
				.label(Messages.tr("context.new.connection"))
				.actionType(ACTION_NEW_CONNECTION)
				.build();

		return switch (target.getKind()) {
			case EXPLORER_ROOT -> List.of(newConnection);
			// Connection actions manage the row under the cursor: without one
			// only "new connection" is offered.
			case CONNECTION -> {
				if (!isConnectionFocused(focusedResource)) {
					yield List.of(newConnection);
				}
				// The cast is safe because isConnectionFocused already checked the type.
				String profileId = ((RedisResource) focusedResource).getProfileId();
				yield List.of(
					newConnection,
					BrivezoContextMenuItem.builder()
							.label(Messages.tr("context.edit.connection"))
							.actionType(ACTION_EDIT_CONNECTION)
							.build(),
					BrivezoContextMenuItem.builder()
							.label(Messages.tr("context.delete.connection"))
							.actionType(ACTION_DELETE_CONNECTION)
							.destructive(true)
							.build(),
					BrivezoContextMenuItem.separator(),
					BrivezoContextMenuItem.builder()
							.label(Messages.tr("context.disconnect"))
							.actionType(ACTION_DISCONNECT)
							.enabled(connectionRegistry.isConnected(profileId))
							.build()
				);
			}
			// No menu on a database level or a limit marker.
			case DATABASE, LIMIT_MARKER -> List.of();
			case FOLDER, KEY -> {
				// No actions on the ".." row.
				if (!(focusedResource instanceof RedisResource r)
						|| "..".equals(r.getName())) {
					yield List.of();
				}
				List<BrivezoContextMenuItem> items = new ArrayList<>();
				// Keys without an editor show the entry disabled.
				if (r.isKey()) {
					items.add(BrivezoContextMenuItem.builder()
							.label(Messages.tr("context.edit"))
							.actionType(ACTION_EDIT)
							.enabled(isEditable(r))
							.build());
				}
				items.add(BrivezoContextMenuItem.builder()
						.label(Messages.tr("context.copy.key.name"))
						.actionType(ACTION_COPY_KEY_NAME)
						.build());
				items.add(BrivezoContextMenuItem.separator());
				items.add(BrivezoContextMenuItem.builder()
						.label(Messages.tr("context.delete"))
						.actionType(ACTION_DELETE)
						.destructive(true)
						// disabled on a read-only connection rather than hidden
						.enabled(isDeletable(r))
						.build());
				yield items;
			}
		};
	}

	@Override
	public void act(BaseBrivezoPlugin target, String actionType, List<BrivezoResource> selectedResources,
					BrivezoResource focusedResource, Map<String, Object> actionSpecificResourceData,
					BrivezoPluginCallback pluginCallback) {
		// Transfer actions first: their vocabulary is maintained by RedisTransfer.
		if (RedisTransfer.handles(actionType)) {
			transfer.handle(actionType, actionSpecificResourceData);
			return;
		}
		switch (actionType) {
			case ACTION_NEW_CONNECTION -> handleNewConnection(actionSpecificResourceData);
			case ACTION_EDIT_CONNECTION -> handleEditConnection(focusedResource, actionSpecificResourceData);
			case ACTION_DELETE_CONNECTION -> handleDeleteConnection(focusedResource, selectedResources,
					actionSpecificResourceData);
			case ACTION_DISCONNECT -> handleDisconnect(focusedResource, actionSpecificResourceData);
			case ACTION_EDIT -> handleEdit(focusedResource);
			case ACTION_DELETE, ACTION_DELETE_PERMANENT -> handleDelete(focusedResource, selectedResources,
					actionSpecificResourceData);
			case ACTION_COPY -> handleCopy(target, selectedResources, focusedResource, actionSpecificResourceData,
					pluginCallback);
			case ACTION_COPY_KEY_NAME -> handleCopyKeyName(focusedResource);
			// Actions meant for other plugins reach this switch too, so unknown types are ignored
			// rather than raising an error.
			default -> { /* unknown actions are ignored, never throw */ }
		}
	}

	/**
	 * F5: copies the selected keys into a panel owned by another plugin by
	 * sending it {@code accept.copy} with the keys as sources.
	 */
	private void handleCopy(BaseBrivezoPlugin target, List<BrivezoResource> selectedResources,
							BrivezoResource focusedResource, Map<String, Object> data,
							BrivezoPluginCallback callback) {
		// Not into this plugin itself, and not into Quick View.
		if (target == null || target.uuid().equals(uuid) || target instanceof QuickViewBrivezoPlugin) {
			return;
		}
		List<BrivezoResource> keys = keysOf(selectedResources, focusedResource);
		if (keys.isEmpty()) {
			return;
		}
		// Focus the focused entry when it is among the keys, else the first key.
		BrivezoResource selected = keys.contains(focusedResource) ? focusedResource : keys.get(0);
		target.act(null, ACTION_ACCEPT_COPY, keys, selected, data, callback);
	}

	private static List<BrivezoResource> keysOf(List<BrivezoResource> selectedResources,
											  BrivezoResource focusedResource) {
		List<BrivezoResource> keys = new ArrayList<>();
		for (BrivezoResource r : targets(selectedResources, focusedResource)) {
			if (r instanceof RedisResource rr && rr.isKey()) {
				keys.add(r);
			}
		}
		return keys;
	}

	/** The operand set of an action: the multi-selection when there is one,
	 *  else the focused entry. */
	private static List<BrivezoResource> targets(List<BrivezoResource> selectedResources, BrivezoResource focusedResource) {
		if (selectedResources != null && !selectedResources.isEmpty()) {
			return selectedResources;
		}
		return focusedResource != null ? List.of(focusedResource) : List.of();
	}

	/** "Copy key name": puts the focused entry's display name on the system
	 *  clipboard. */
	private void handleCopyKeyName(BrivezoResource focusedResource) {
		// The clipboard needs a display, so a headless JVM copies nothing.
		if (!(focusedResource instanceof RedisResource r) || GraphicsEnvironment.isHeadless()) {
			return;
		}
		String text = KeyNames.display(r.getBytes());
		Toolkit.getDefaultToolkit().getSystemClipboard()
				.setContents(new java.awt.datatransfer.StringSelection(text), null);
	}

	/** F4 on a key: opens the value editor for editable types, otherwise tells
	 *  the user why the key cannot be edited. */
	private void handleEdit(BrivezoResource focusedResource) {
		if (!(focusedResource instanceof RedisResource r) || !r.isKey()) {
			return;
		}
		if (r.isReadOnly()) {
			showInfoDialog(Messages.tr("edit.title"), Messages.tr("read.only.notice"));
			return;
		}
		if (r.getKeyType() == null || !r.getKeyType().editable()) {
			showInfoDialog(Messages.tr("edit.title"),
					r.getKeyType() == KeyType.STREAM
							? Messages.tr("edit.not.stream")
							: Messages.tr("edit.not.type", String.valueOf(r.getTypeName())));
			return;
		}
		// Opened off the caller's thread.
		Thread.ofVirtual().name("redis-edit-open")
				.start(() -> editService.edit(r, context.getEventBus()));
	}

	/** What a delete request covers: keys, plus folders whose subtrees are
	 *  deleted, with the folders' (possibly partial) key count. */
	record DeleteTargets(String profileId, int db, List<byte[]> keys, List<RedisResource> folders,
						 long folderKeys, boolean folderKeysPartial) {
		boolean isEmpty() {
			return keys.isEmpty() && folders.isEmpty();
		}
	}

	/** The delete operands: the multi-selection when there is one, else the
	 *  focused entry. ".." rows and read-only entries are skipped, and the first
	 *  deletable entry binds the batch to one connection and database. */
	static DeleteTargets deleteTargets(List<BrivezoResource> selectedResources, BrivezoResource focusedResource) {
		String profileId = null;
		int db = -1;
		List<byte[]> keys = new ArrayList<>();
		List<RedisResource> folders = new ArrayList<>();
		long folderKeys = 0;
		boolean partial = false;
		for (BrivezoResource r : targets(selectedResources, focusedResource)) {
			// The first deletable entry fixes the connection and database; later entries from
			// another connection or database are silently skipped, so one batch never spans two
			// servers.
			if (r instanceof RedisResource rr && !"..".equals(rr.getName())
					&& !rr.isReadOnly()
					&& (profileId == null
							|| (profileId.equals(rr.getProfileId()) && db == rr.getDb()))) {
				if (rr.isKey()) {
					keys.add(rr.getBytes());
				} else if (rr.getKind() == ResourceKind.FOLDER && rr.getBytes().length > 0) {
					folders.add(rr);
					folderKeys += rr.getLength();
					partial |= rr.isCountPartial();
				} else {
					// Skipped entries must not bind the connection and database, hence the
					// continue before the assignments.
					continue;
				}
				profileId = rr.getProfileId();
				db = rr.getDb();
			}
		}
		// With no deletable entry, profileId stays null and db -1; callers check isEmpty first.
		return new DeleteTargets(profileId, db, keys, folders, folderKeys, partial);
	}

	/** Deletes the selected keys and folders after confirmation. Pure-key
	 *  deletes run inline and request a refresh through {@code data}; deletes
	 *  involving folders run on a virtual thread and emit a refresh event when
	 *  done. */
	private void handleDelete(BrivezoResource focusedResource, List<BrivezoResource> selectedResources,
							  Map<String, Object> data) {
		RedisResource here = currentResource;
		// A read-only location blocks the whole delete, even when some selected entries are
		// writable.
		if (here != null && here.isReadOnly()) {
			showInfoDialog(Messages.tr("delete.title"), Messages.tr("read.only.notice"));
			return;
		}
		DeleteTargets targets = deleteTargets(selectedResources, focusedResource);
		if (targets.isEmpty()) {
			return;
		}
		if (!confirm(Messages.tr("delete.title"), deleteQuestion(targets, focusedResource))) {
			return;
		}
		// Pure-key selections delete inline.
		if (targets.folders().isEmpty()) {
			try {
				deleteKeys(targets, null);
			} catch (Exception e) {
				showErrorDialog(Messages.tr("delete.title"), Messages.tr("delete.failed", ErrorText.describe(e)));
			}
			putRefresh(data);
			return;
		}
		// Folders need a subtree scan: run it off the caller's thread and emit
		// the refresh event when done.
		Thread.ofVirtual().name("redis-delete").start(() -> {
			try {
				deleteKeys(targets, null);
			} catch (Exception e) {
				log.error("Deleting Redis keys failed: {}", e.getMessage(), e);
				showErrorDialog(Messages.tr("delete.title"), Messages.tr("delete.failed", ErrorText.describe(e)));
			}
			if (context != null && context.getEventBus() != null) {
				context.getEventBus().emit(EVENT_REFRESH, Map.of("plugin.uuid", uuid), null);
			}
		});
	}

	/** The delete confirmation question: one key names itself, several keys are
	 *  counted, and folders report the number of keys under them. */
	static String deleteQuestion(DeleteTargets targets, BrivezoResource focusedResource) {
		if (targets.folders().isEmpty()) {
			return targets.keys().size() == 1
					? Messages.tr("delete.confirm.key", KeyNames.display(targets.keys().get(0)))
					: Messages.tr("delete.confirm.keys", String.valueOf(targets.keys().size()));
		}
		// The root locale always gives "," grouping, for example 1,234.
		String keysUnder = String.format(java.util.Locale.ROOT, "%,d", targets.folderKeys());
		// A partial count selects the ".partial" message variant, so the question does not present
		// a capped count as exact.
		String suffix = targets.folderKeysPartial() ? ".partial" : "";
		return targets.keys().isEmpty() && targets.folders().size() == 1
				? Messages.tr("delete.confirm.folder" + suffix,
						KeyNames.display(targets.folders().get(0).getBytes()), keysUnder)
				: Messages.tr("delete.confirm.mixed" + suffix, String.valueOf(targets.keys().size()),
						String.valueOf(targets.folders().size()), keysUnder);
	}

	/**
	 * Deletes every target: keys in batches, each folder page by page as its
	 * subtree is walked.
	 *
	 * @return keys removed
	 */
	long deleteKeys(DeleteTargets targets, AtomicBoolean cancelled) throws Exception {
		RedisSession session = ensureConnected(targets.profileId());
		long deleted = 0;
		// Deleting DELETE_BATCH keys per call bounds each request; 2,500 keys take three calls.
		for (int from = 0; from < targets.keys().size(); from += DELETE_BATCH) {
			deleted += session.delete(targets.db(),
					targets.keys().subList(from, Math.min(targets.keys().size(), from + DELETE_BATCH)));
		}
		for (RedisResource folder : targets.folders()) {
			// Folders are deleted page by page as the walk proceeds, so a large subtree is never
			// held in memory at once.
			deleted += KeyTree.forEachPage(session, targets.db(), folder.getBytes(), cancelled, DELETE_BATCH,
					batch -> session.delete(targets.db(), batch));
		}
		return deleted;
	}

	/**
	 * The editor's test button: opens a throwaway session, pings the server,
	 * checks that it is supported and reports version and mode. The session is
	 * closed right away.
	 */
	private String testConnection(RedisConnectionProfile profile, String newSecret) throws Exception {
		// A typed secret wins; otherwise the stored one is used.
		String secret = newSecret;
		// A stored secret is looked up only for a saved profile; a new profile has no id yet.
		if (secret == null && profile.needsSecret() && profile.getId() != null) {
			secret = credentialStore.loadPassword(profile.getId());
		}
		// The test session is opened outside the registry and closed by try-with-resources, so it
		// never replaces the panel's session.
		try (RedisSession session = connectionRegistry.open(profile, secret)) {
			RedisSession.ServerInfo info = session.ping();
			ConnectionRegistry.checkSupported(info);
			return Messages.tr("editor.test.ok",
					info.version().isBlank() ? "?" : info.version(),
					info.mode().isBlank() ? "standalone" : info.mode());
		} catch (Exception e) {
			// The wrapping exception carries the readable message for the dialog and keeps the
			// original as its cause.
			throw new Exception(ErrorText.describe(e), e);
		}
	}

	/** "New Connection": shows the editor and saves the created profile. */
	private void handleNewConnection(Map<String, Object> data) {
		ConnectionEditorDialog.Result result = ConnectionEditorDialog.showNew(
				activeWindow(), this::testConnection);
		if (result == null) {
			return; // cancelled
		}
		RedisConnectionProfile profile = profileStore.add(result.profile());
		// The secret is stored under the id that add returns, since the editor's profile may not
		// have one yet.
		storeSecret(profile.getId(), result);
		putRefresh(data);
	}

	/** Edits the focused connection. Its open session is dropped before saving,
	 *  so the new settings apply on the next connect. */
	private void handleEditConnection(BrivezoResource focusedResource, Map<String, Object> data) {
		String profileId = connectionIdOf(focusedResource);
		RedisConnectionProfile existing = profileId == null ? null : profileStore.findById(profileId);
		if (existing == null) {
			return;
		}
		ConnectionEditorDialog.Result result = ConnectionEditorDialog.showEdit(
				activeWindow(), existing, credentialStore.hasPassword(profileId), this::testConnection);
		if (result == null) {
			return; // cancelled
		}
		// Keeping the old session would keep serving the old settings.
		connectionRegistry.disconnect(profileId);
		// A changed secret should not inherit the old one's refusal.
		refusedStored.remove(profileId);
		profileStore.update(result.profile());
		storeSecret(profileId, result);
		putRefresh(data);
	}

	/** Persists the editor's secret choice: an unticked "remember" deletes any
	 *  stored secret, and only a non-null secret is saved. */
	private void storeSecret(String profileId, ConnectionEditorDialog.Result result) {
		// An unticked "remember" always deletes, even when a secret was typed; a ticked box with
		// no secret keeps whatever is stored.
		if (!result.rememberSecret()) {
			credentialStore.deletePassword(profileId);
		} else if (result.secret() != null) {
			warnIfNotStored(credentialStore.savePassword(profileId, result.secret().toCharArray()));
		}
	}

	/** Deletes the selected connections (or the focused one) after one
	 *  confirmation; rows that are not connections are skipped. */
	private void handleDeleteConnection(BrivezoResource focusedResource, List<BrivezoResource> selectedResources,
										Map<String, Object> data) {
		List<String> ids = new ArrayList<>();
		for (BrivezoResource r : targets(selectedResources, focusedResource)) {
			// Duplicate profile ids are skipped so each connection is deleted and counted once.
			if (r instanceof RedisResource rr && rr.getKind() == ResourceKind.CONNECTION
					&& !ids.contains(rr.getProfileId())) {
				ids.add(rr.getProfileId());
			}
		}
		if (ids.isEmpty()) {
			return;
		}
		if (!confirm(Messages.tr("delete.connection.title"),
				ids.size() == 1
						? Messages.tr("delete.connection.confirm.one")
						: Messages.tr("delete.connection.confirm.many", String.valueOf(ids.size())))) {
			return;
		}
		deleteConnections(ids);
		putRefresh(data);
	}

	/** Forgets a set of connections: drops open sessions, removes the profiles
	 *  and deletes each one's stored secret. */
	void deleteConnections(Iterable<String> ids) {
		for (String id : ids) {
			// The session is dropped before the profile is removed, so a connect in between cannot
			// find a session for a deleted profile.
			connectionRegistry.disconnect(id);
			refusedStored.remove(id);
			profileStore.delete(id);
			credentialStore.deletePassword(id);
		}
	}

	private void handleDisconnect(BrivezoResource focusedResource, Map<String, Object> data) {
		String id = connectionIdOf(focusedResource);
		if (id != null) {
			connectionRegistry.disconnect(id);
			// The refresh updates the status column; without it the row still shows "connected".
			putRefresh(data); // re-list so the status column updates
		}
	}

	private static String connectionIdOf(BrivezoResource resource) {
		return resource instanceof RedisResource r ? r.getProfileId() : null;
	}

	/** Asks the host to re-list this panel via the {@code result.refresh} flag. */
	private static void putRefresh(Map<String, Object> data) {
		if (data == null) {
			return;
		}
		try {
			// The host map may be immutable; the flag is then lost rather than failing the action.
			data.put("result.refresh", Boolean.TRUE);
		} catch (UnsupportedOperationException e) {
			// An immutable data map cannot request a refresh; nothing else to do.
		}
	}

	// -------------------------------------------------------------------------
	// Swing dialogs. Each runs on the Event Dispatch Thread; headless JVMs get
	// the fallback answer or a log line instead.
	// -------------------------------------------------------------------------

	/** Runs {@code ask} on the EDT and returns its answer, waiting for it when
	 *  called from another thread; {@code headless} is returned on a headless
	 *  JVM or when the dialog could not be shown. */
	private static <T> T onEdt(java.util.function.Supplier<T> ask, T headless) {
		if (GraphicsEnvironment.isHeadless()) {
			return headless;
		}
		if (SwingUtilities.isEventDispatchThread()) {
			return ask.get();
		}
		// The fallback is preset, so an ask that throws inside invokeAndWait still returns the
		// headless answer.
		AtomicReference<T> result = new AtomicReference<>(headless);
		try {
			SwingUtilities.invokeAndWait(() -> result.set(ask.get()));
		} catch (Exception e) {
			// An interrupted or failed wait counts as a cancel or a No, never as a Yes.
			return headless; // dialog could not be shown: treat as cancel/No
		}
		return result.get();
	}

	/** Compact masked secret prompt. Returns null to cancel, otherwise the
	 *  typed text ({@code null} when left empty) plus whether "remember" is
	 *  ticked (pre-ticked). */
	private static SecretPrompt promptForSecret(String prompt) {
		return onEdt(() -> {
			JPasswordField field = new JPasswordField(24);
			JCheckBox remember = new JCheckBox(Messages.tr("secret.remember"), true);
			JPanel panel = new JPanel(new BorderLayout(6, 6));
			panel.add(new JLabel(prompt), BorderLayout.NORTH);
			panel.add(field, BorderLayout.CENTER);
			panel.add(remember, BorderLayout.SOUTH);
			int choice = JOptionPane.showConfirmDialog(activeWindow(), panel,
					Messages.tr("secret.title"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
			if (choice != JOptionPane.OK_OPTION) {
				return null;
			}
			// An empty field becomes null, which callers treat as no secret rather than an empty
			// password.
			String typed = new String(field.getPassword());
			return new SecretPrompt(typed.isEmpty() ? null : typed, remember.isSelected());
		}, null);
	}

	/** Yes/No confirmation; returns {@code false} for No, cancel or a headless JVM. */
	private static boolean confirm(String title, String question) {
		return onEdt(() -> JOptionPane.showConfirmDialog(activeWindow(), question, title,
				JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION, false);
	}

	/** Reports a secret that could not be stored; {@code null} means it was stored. */
	private void warnIfNotStored(String failureReason) {
		if (failureReason != null) {
			showErrorDialog(Messages.tr("secret.not.stored.title"),
					Messages.tr("secret.not.stored", failureReason));
		}
	}

	private static void showErrorDialog(String title, String message) {
		showDialog(title, message, JOptionPane.ERROR_MESSAGE);
	}

	private static void showInfoDialog(String title, String message) {
		showDialog(title, message, JOptionPane.INFORMATION_MESSAGE);
	}

	private static void showDialog(String title, String message, int type) {
		if (GraphicsEnvironment.isHeadless()) {
			log.warn("{}: {}", title, message);
			return;
		}
		Runnable show = () -> JOptionPane.showMessageDialog(activeWindow(), message, title, type);
		if (SwingUtilities.isEventDispatchThread()) {
			show.run();
		} else {
			// Messages from worker threads are queued without waiting, so background deletes are
			// not blocked by an open dialog.
			SwingUtilities.invokeLater(show);
		}
	}

	/** The active window, so dialogs are placed over the application. */
	private static Window activeWindow() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

}
