package dev.brivezo.plugin.core.panel.redis.quickview;

import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.client.ErrorText;
import dev.brivezo.plugin.core.panel.redis.client.RedisValue;
import dev.brivezo.plugin.core.panel.redis.keys.KeyNames;
import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;
import dev.brivezo.plugin.core.panel.redis.value.ValueCodec;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Font;
import java.io.Serial;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import lombok.extern.slf4j.Slf4j;

/**
 * The quick-view widget: given a {@link RedisResource}, it fetches the value
 * off the EDT and renders it — a monospaced {@link JTextArea} for STRING, or a
 * {@link JTable} for the structured types (hash / list / set / zset / stream).
 *
 * <p>Fetches are generation-stamped so a late result never paints over the key
 * the user has since moved to.
 */
@Slf4j
public final class ValuePanel extends JPanel {

    @Serial
    private static final long serialVersionUID = 1L;

    /** Item cap per read. */
    static final int ITEM_CAP = 1000;
    /** Byte cap per read — bounds bandwidth for huge strings. */
    static final int BYTE_CAP = 1 << 20;
    /** Bytes shown in a binary hex preview. */
    static final int HEX_CAP = 64 * 1024;

    private static final String CARD_TEXT = "text";
    private static final String CARD_TABLE = "table";

    /** Stream IDs embed their creation time (epoch ms) before the dash. */
    private static final DateTimeFormatter STREAM_TIME =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS", Locale.ROOT)
                    .withZone(ZoneId.systemDefault());

    private final JLabel header = new JLabel(" ");
    private final JLabel status = new JLabel(" ");
    private final CardLayout cards = new CardLayout();
    private final JPanel body = new JPanel(cards);
    private final JTextArea text = new JTextArea();
    private final DefaultTableModel model = new DefaultTableModel() {
        @Serial private static final long serialVersionUID = 1L;
        @Override public boolean isCellEditable(int row, int column) {
            return false;
        }

        /** The class of the column's cells, so the sorter orders indexes and scores as numbers. */
        @Override public Class<?> getColumnClass(int column) {
            return getRowCount() > 0 ? getValueAt(0, column).getClass() : Object.class;
        }
    };
    private final JTable table = new JTable(model);

    /** Bumped per request; a fetch result applies only if its generation is current. */
    private final AtomicLong generation = new AtomicLong();

    public ValuePanel() {
        super(new BorderLayout());

        text.setEditable(false);
        text.setFont(new Font(Font.MONOSPACED, Font.PLAIN, text.getFont().getSize()));
        table.setAutoCreateRowSorter(true);
        // Indexes and scores keep the plain text rendering; the number renderers would align
        // them right and round scores.
        table.setDefaultRenderer(Number.class, table.getDefaultRenderer(Object.class));
        table.setDefaultRenderer(Double.class, table.getDefaultRenderer(Object.class));
        table.setFillsViewportHeight(true);

        body.add(new JScrollPane(text), CARD_TEXT);
        body.add(new JScrollPane(table), CARD_TABLE);

        header.setBorder(BorderFactory.createEmptyBorder(4, 6, 4, 6));
        status.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        add(header, BorderLayout.NORTH);
        add(body, BorderLayout.CENTER);
        add(status, BorderLayout.SOUTH);
    }

    /** Fetches and shows {@code key} on a background thread; a failed fetch is reported in the status line. */
    public void show(RedisResource key, AtomicBoolean cancelled) {
        // Taking the generation first means any earlier fetch still in flight now fails its check
        // and never paints over this key.
        long mine = generation.incrementAndGet();
        header.setText(headerText(key));
        status.setText(Messages.tr("qv.loading"));
        text.setText("");
        model.setRowCount(0);
        model.setColumnCount(0);

        // The read may block on the network, so it runs on a virtual thread; only the invokeLater
        // blocks below touch Swing.
        Thread.ofVirtual().name("redis-quickview").start(() -> {
            try {
                RedisValue value = key.readValue(ITEM_CAP, BYTE_CAP);
                // A cancelled request drops its result silently, leaving the loading status in
                // place until the next show or clear.
                if (cancelled != null && cancelled.get()) {
                    return;
                }
                // Rendering happens off the EDT because render never touches Swing; only the
                // finished Rendered crosses to the EDT.
                Rendered rendered = render(value);
                SwingUtilities.invokeLater(() -> {
                    // Checked on the EDT, where show and clear also bump the generation, so a
                    // stale result cannot slip in between check and apply.
                    if (generation.get() != mine) {
                        return;
                    }
                    apply(rendered);
                });
            } catch (Exception e) {
                log.debug("Quick View of {} failed: {}", key.getFullPath(), e.getMessage());
                SwingUtilities.invokeLater(() -> {
                    // Failures follow the same generation rule, so an old key's error never
                    // replaces a newer key's status.
                    if (generation.get() == mine) {
                        status.setText(Messages.tr("qv.failed", ErrorText.describe(e)));
                    }
                });
            }
        });
    }

    public void clear() {
        // Bumping the generation here discards any fetch still running, so it cannot repopulate a
        // cleared panel.
        generation.incrementAndGet();
        header.setText(" ");
        status.setText(" ");
        text.setText("");
        model.setRowCount(0);
        model.setColumnCount(0);
    }

    private static String headerText(RedisResource key) {
        // Type is left blank for rows without a key type, such as folders, whose metadata Type is
        // empty anyway.
        String type = key.getKeyType() == null ? "" : key.getMetadata().getOrDefault("Type", "").toString();
        String ttl = RedisResource.ttlText(key.getTtlMillis());
        ArrayList<String> parts = new ArrayList<>();
        parts.add(type);
        if (!ttl.isEmpty()) {
            parts.add(Messages.tr("qv.ttl", ttl));
        }
        // The name may contain entirely user-controlled bytes (CR/LF, HTML).
        return "<html><b>" + escapeHtml(KeyNames.display(key.getBytes()))
                + "</b>&nbsp;&nbsp;" + escapeHtml(String.join("  ", parts)) + "</html>";
    }

    private static String escapeHtml(String s) {
        // The ampersand is replaced first; escaping it after the angle brackets would turn "&lt;"
        // into "&amp;lt;".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** A rendered value: either blob text or table columns + rows, plus the status line. */
    record Rendered(String text, List<String> columns, List<Object[]> rows, String status) {
        /**
         * Text results carry null columns and rows, and table results carry null text; apply
         * relies on this to choose a card.
         */
        boolean isText() { return text != null; }
    }

    /** Renders a value to its display form, without touching Swing. */
    static Rendered render(RedisValue value) {
        // The counts are formatted with Locale.ROOT so grouping is always a comma, for example
        // 12345 becomes "12,345".
        String count = String.format(Locale.ROOT, "%,d", value.read());
        String total = String.format(Locale.ROOT, "%,d", value.total());
        // Truncation wording replaces the plain size text, so the status shows either the partial
        // count or the full size, never both.
        String more = value.truncated() ? Messages.tr("qv.truncated", count, total) : "";
        return switch (value) {
            case RedisValue.StringValue s -> renderString(s);
            case RedisValue.HashValue h -> {
                ArrayList<Object[]> rows = new ArrayList<>();
                for (RedisValue.Field f : h.fields()) {
                    rows.add(new Object[] {KeyNames.display(f.name()), KeyNames.display(f.value())});
                }
                yield new Rendered(null, List.of(Messages.tr("qv.col.field"), Messages.tr("qv.col.value")), rows,
                        more.isEmpty() ? RedisResource.sizeText(value.type(), value.total()) : more);
            }
            case RedisValue.ListValue l -> {
                ArrayList<Object[]> rows = new ArrayList<>();
                for (int i = 0; i < l.items().size(); i++) {
                    rows.add(new Object[] {i, KeyNames.display(l.items().get(i))});
                }
                yield new Rendered(null, List.of(Messages.tr("qv.col.index"), Messages.tr("qv.col.value")), rows,
                        more.isEmpty() ? RedisResource.sizeText(value.type(), value.total()) : more);
            }
            case RedisValue.SetValue s -> {
                ArrayList<Object[]> rows = new ArrayList<>();
                for (byte[] member : s.members()) {
                    rows.add(new Object[] {KeyNames.display(member)});
                }
                yield new Rendered(null, List.of(Messages.tr("qv.col.member")), rows,
                        more.isEmpty() ? RedisResource.sizeText(value.type(), value.total()) : more);
            }
            case RedisValue.ZSetValue z -> {
                ArrayList<Object[]> rows = new ArrayList<>();
                for (RedisValue.Scored member : z.members()) {
                    rows.add(new Object[] {KeyNames.display(member.member()), member.score()});
                }
                yield new Rendered(null, List.of(Messages.tr("qv.col.member"), Messages.tr("qv.col.score")), rows,
                        more.isEmpty() ? RedisResource.sizeText(value.type(), value.total()) : more);
            }
            case RedisValue.StreamValue s -> {
                ArrayList<Object[]> rows = new ArrayList<>();
                for (RedisValue.Entry entry : s.entries()) {
                    StringBuilder fields = new StringBuilder();
                    for (RedisValue.Field f : entry.fields()) {
                        if (!fields.isEmpty()) {
                            fields.append(", ");
                        }
                        fields.append(KeyNames.display(f.name()))
                                .append('=').append(KeyNames.display(f.value()));
                    }
                    // The raw ID stays in the first column so sorting the table keeps the ID
                    // order; the time column is derived from it.
                    rows.add(new Object[] {entry.id(), streamTime(entry.id()), fields.toString()});
                }
                yield new Rendered(null,
                        List.of(Messages.tr("qv.col.id"), Messages.tr("qv.col.time"), Messages.tr("qv.col.fields")), rows,
                        more.isEmpty() ? RedisResource.sizeText(value.type(), value.total())
                                : Messages.tr("qv.stream.newest", count, total));
            }
            // Types with no case here are shown in the text card as a fixed message with an empty
            // status.
            default -> new Rendered(Messages.tr("qv.unreadable"), null, null, "");
        };
    }

    private static Rendered renderString(RedisValue.StringValue s) {
        String size = RedisResource.humanSize(s.total());
        // A cut byte window of a multi-byte UTF-8 value may end mid-character;
        // showing one character less is better than a replacement character.
        byte[] bytes = s.truncated() ? wholeCharacters(s.bytes()) : s.bytes();
        String status = s.truncated()
                ? Messages.tr("qv.string.truncated", RedisResource.humanSize(bytes.length), size)
                : size;
        // The text check is made on the trimmed bytes, so a value cut mid-character can still
        // count as text.
        if (ValueCodec.isText(bytes)) {
            String text = KeyNames.utf8OrNull(bytes);
            // A cut document is not complete JSON, so it is not pretty-printed.
            String pretty = s.truncated() ? null : ValueCodec.prettyJsonOrNull(text);
            return new Rendered(pretty != null ? pretty : text, null, null,
                    pretty != null ? status + "  " + Messages.tr("qv.json") : status);
        }
        // The hex dump uses the untrimmed bytes and shows at most HEX_CAP, 64 KiB, of them; the
        // status says when more were fetched.
        return new Rendered(ValueCodec.hexDump(s.bytes(), HEX_CAP), null, null,
                status + "  "
                        + (s.bytes().length > HEX_CAP
                                ? Messages.tr("qv.binary.first", RedisResource.humanSize(HEX_CAP))
                                : Messages.tr("qv.binary")));
    }

    /** Drops a trailing partial UTF-8 sequence (≤ 3 bytes) from a window cut. */
    static byte[] wholeCharacters(byte[] bytes) {
        // A UTF-8 character is at most 4 bytes, so a cut leaves at most 3 dangling; trying drops
        // of 0 to 3 finds the longest valid prefix.
        for (int drop = 0; drop <= 3 && drop < bytes.length; drop++) {
            byte[] candidate = Arrays.copyOf(bytes, bytes.length - drop);
            if (KeyNames.utf8OrNull(candidate) != null) {
                return candidate;
            }
        }
        // When no drop of up to three bytes decodes, the bytes are returned unchanged and the
        // caller decides how to show them.
        return bytes;
    }

    /** The creation time embedded in a stream ID, formatted, or "" if unparseable. */
    static String streamTime(String id) {
        int dash = id.indexOf('-');
        try {
            // Only the millisecond part before the dash is parsed; an ID with no dash is parsed
            // whole, for example "1700000000000-0" gives its ms.
            long millis = Long.parseLong(dash < 0 ? id : id.substring(0, dash));
            return STREAM_TIME.format(Instant.ofEpochMilli(millis));
        } catch (NumberFormatException e) {
            return "";
        }
    }

    /** Shows a rendered value: text card for text, sortable table otherwise. */
    private void apply(Rendered rendered) {
        if (rendered.isText()) {
            text.setText(rendered.text());
            // Moves the caret to the start so a long value opens at its top instead of wherever
            // the previous text left it.
            text.setCaretPosition(0);
            cards.show(body, CARD_TEXT);
        } else {
            // Column identifiers are set before rows are added so each row array lines up with the
            // new columns.
            model.setColumnIdentifiers(rendered.columns().toArray());
            for (Object[] row : rendered.rows()) {
                model.addRow(row);
            }
            cards.show(body, CARD_TABLE);
        }
        // An empty status becomes a space so the label keeps its height and the layout does not
        // jump.
        status.setText(rendered.status().isEmpty() ? " " : rendered.status());
    }

    /** The current status line. */
    String statusText() {
        return status.getText();
    }
}
