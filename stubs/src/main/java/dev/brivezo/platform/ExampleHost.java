package dev.brivezo.platform;

import dev.brivezo.platform.events.BrivezoEventBus;
import dev.brivezo.platform.events.BrivezoEventListener;
import dev.brivezo.platform.plugin.BaseBrivezoPlugin;
import dev.brivezo.platform.plugin.BrivezoPluginCallback;
import dev.brivezo.platform.plugin.BrivezoPluginContext;
import dev.brivezo.platform.plugin.BrivezoResource;
import dev.brivezo.platform.plugin.FilePanelBrivezoPlugin;
import dev.brivezo.plugin.core.panel.redis.RedisFilePanelPlugin;
import dev.brivezo.plugin.core.panel.redis.RedisQuickViewPlugin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * Example host standing in for the commander: it builds a plug-in context, loads the Redis
 * file-panel and quick-view plug-ins and drives them with line commands from standard input.
 * Rows are numbered from 0 in the order of the last listing.
 *
 * <pre>
 * ls                              list the current location
 * open N                          open row N
 * menu [N M ...]                  menu and context-menu entries for row N (none: the location), summary
 * act TYPE [N ...] [key=value ...] act on the rows (the first focused) with a data map
 * qv N                            show row N in the quick viewer, in a window
 * cat N                           print row N's document
 * quit                            unload both plug-ins and stop
 * </pre>
 */
public final class ExampleHost {

    private static final String EVENT_EDIT = "mainpanel.edit";
    private static final String EVENT_REFRESH = "refresh.plugin.file.panel";

    private final RedisFilePanelPlugin panel = new RedisFilePanelPlugin();
    private final RedisQuickViewPlugin quickView = new RedisQuickViewPlugin();
    private final List<BrivezoResource> rows = new ArrayList<>();
    private BrivezoResource location;

    public static void main(String[] args) throws Exception {
        new ExampleHost().run(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)));
        System.exit(0);
    }

    void run(BufferedReader in) throws Exception {
        BrivezoEventBus bus = new BrivezoEventBus();
        bus.subscribe(new BrivezoEventListener() {
            @Override
            public void handleMessage(Object source, String type, Map<String, Object> data,
                    BrivezoPluginCallback callback) {
                if (EVENT_EDIT.equals(type)) {
                    System.out.println("edit file: " + ((BrivezoResource) data.get("resource")).getPath());
                } else {
                    list();
                }
            }

            @Override
            public boolean isMessageSupported(String type) {
                return EVENT_EDIT.equals(type) || EVENT_REFRESH.equals(type);
            }
        });
        BrivezoPluginContext context = new BrivezoPluginContext(Locale.ENGLISH, new BrivezoSettings(),
                new BrivezoCredentialStore(), bus);
        for (BaseBrivezoPlugin plugin : List.of(panel, quickView)) {
            plugin.preinit(context);
            plugin.init();
        }
        // The panel menu's entry opens the explorer, as the commander's menu does.
        FilePanelBrivezoPlugin.MenuItemsHolder menu = panel.getPluginMenuItems();
        System.out.println(menu.getTitle() + " > " + menu.getMenuItems().get(0).getText());
        location = menu.getMenuItems().get(0).getPath();
        list();
        for (String line; (line = in.readLine()) != null && !line.strip().equals("quit"); ) {
            try {
                command(line.strip().split("\\s+"));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
        panel.unload();
        quickView.unload();
    }

    private void command(String[] words) throws Exception {
        switch (words[0]) {
            case "ls" -> list();
            case "open" -> {
                if (!row(words[1]).isFolder()) {
                    System.out.println("not a folder; cat shows a key");
                    return;
                }
                location = row(words[1]);
                list();
            }
            case "menu" -> {
                // With no row the entries are those of the current location, as with no cursor entry.
                List<BrivezoResource> selected = rows(words, 1);
                BrivezoResource focused = selected.isEmpty() ? null : selected.get(0);
                panel.menuItems(focused).forEach(item -> System.out.println("menu: " + item));
                panel.contextMenuItems(focused, selected)
                        .forEach(item -> System.out.println("context: " + item));
                System.out.println("summary: " + panel.getSelectionSummaryText(selected));
            }
            case "act" -> act(words);
            case "qv" -> {
                BrivezoResource resource = row(words[1]);
                SwingUtilities.invokeLater(() -> {
                    JFrame frame = new JFrame("Quick View");
                    frame.add(quickView.panel());
                    frame.setSize(640, 400);
                    frame.setVisible(true);
                    System.out.println("quick view: " + quickView.openResource(resource, new AtomicBoolean()));
                });
            }
            case "cat" -> {
                try (InputStream document = row(words[1]).openInputStream()) {
                    System.out.println(new String(document.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
            default -> System.out.println("unknown command: " + words[0]);
        }
    }

    /** {@code act TYPE [N ...] [key=value ...]}: an F5 copy goes to a stand-in for the other panel. */
    private void act(String[] words) {
        List<BrivezoResource> selected = rows(words, 2);
        Map<String, Object> data = new HashMap<>();
        for (String word : words) {
            if (word.contains("=")) {
                data.put(word.substring(0, word.indexOf('=')), word.substring(word.indexOf('=') + 1));
            }
        }
        BaseBrivezoPlugin target = "filepanel.copy".equals(words[1]) ? new OtherPanel() : null;
        panel.act(target, words[1], selected, selected.isEmpty() ? null : selected.get(0), data, null);
        System.out.println("data: " + data);
        if (Boolean.TRUE.equals(data.get("result.refresh"))) {
            list();
        }
    }

    /** Lists the current location, printing each row as the plug-in hands it over, then the header. */
    private synchronized void list() {
        rows.clear();
        panel.openResource(location, new AtomicBoolean(), new FilePanelBrivezoPlugin.EntrySink() {
            @Override
            public void columns(List<String> columns) {
                System.out.println("columns: " + columns);
            }

            @Override
            public void add(BrivezoResource entry) {
                System.out.println(rows.size() + "  " + entry.getName() + "  " + entry.getMetadata());
                rows.add(entry);
            }
        });
        System.out.println("[" + panel.getCurrentLocationDisplayText() + "]");
    }

    private BrivezoResource row(String number) {
        return rows.get(Integer.parseInt(number));
    }

    private List<BrivezoResource> rows(String[] words, int from) {
        List<BrivezoResource> selected = new ArrayList<>();
        for (int i = from; i < words.length && words[i].matches("\\d+"); i++) {
            selected.add(row(words[i]));
        }
        return selected;
    }

    /** The other panel of the commander, as the target of a copy: it prints what it receives. */
    private static final class OtherPanel implements BaseBrivezoPlugin {
        @Override
        public void act(BaseBrivezoPlugin target, String actionType, List<BrivezoResource> selected,
                BrivezoResource focused, Map<String, Object> data, BrivezoPluginCallback callback) {
            selected.forEach(r -> System.out.println("other panel: " + actionType + " " + r.getFullPath()));
        }

        @Override public void preinit(BrivezoPluginContext context) { }
        @Override public void init() { }
        @Override public void unload() { }
        @Override public BrivezoPluginContext getContext() { return null; }
        @Override public String uuid() { return "other-panel"; }
        @Override public boolean onFocusGained() { return true; }
        @Override public void onFocusLost() { }
        @Override public void closeResource() { }
        @Override public BrivezoResource getCurrentResource() { return null; }
        @Override public boolean supports(BrivezoResource resource) { return false; }
    }
}
