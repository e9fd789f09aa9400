/*
 * Collects a Redis connection profile through a modal form and returns it to the caller. A static
 * show method builds the dialog, pre-fills it, and blocks in setVisible until the dialog is
 * disposed. Then it returns the result field, which only onOk sets. OK and Test follow the same
 * path: absorbUri, then validateForm, then profileFromForm and typedSecret. Test then hands the
 * built profile to the Tester on a virtual thread and posts the outcome back to the EDT. The auth
 * checkbox controls whether the username, password and remember fields are enabled, and
 * onAuthChanged must be called after any programmatic change to it.
 */
package dev.brivezo.plugin.core.panel.redis.panel;

import dev.brivezo.plugin.core.panel.redis.Messages;
import dev.brivezo.plugin.core.panel.redis.connection.RedisConnectionProfile;
import dev.brivezo.plugin.core.panel.redis.connection.RedisUri;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

/**
 * New/edit dialog for a Redis connection profile. Surfaces host, port, TLS, auth and key
 * separator, the read-only policy, an optional remembered password, and a Test
 * Connection action run off the EDT.
 *
 * <p>A pasted/loaded URI ({@code redis://}, {@code rediss://}) is absorbed into the fields the
 * moment host focus leaves the field and again before save/test - one parsed URI feeds
 * the host, port, TLS, and auth fields instead of living as a separate mode.
 */
public final class ConnectionEditorDialog extends JDialog {

    private static final long serialVersionUID = 1L;

    /** @param secret the typed password, or null when auth is off or nothing was typed. */
    public record Result(RedisConnectionProfile profile, String secret, boolean rememberSecret) {}

    /** Runs a server reachability test; returns a human-readable result line, throws on failure. */
    @FunctionalInterface
    public interface Tester {
        String test(RedisConnectionProfile profile, String secret) throws Exception;
    }

    private final JTextField nameField = new JTextField(30);
    private final JTextField hostField = new JTextField(30);
    private final JTextField portField = new JTextField(6);
    private final JCheckBox authBox = new JCheckBox(Messages.tr("editor.auth"));
    private final JTextField usernameField = new JTextField(20);
    private final JPasswordField secretField = new JPasswordField(20);
    private final JCheckBox rememberBox = new JCheckBox(Messages.tr("secret.remember"), true);
    private final JCheckBox tlsBox = new JCheckBox(Messages.tr("editor.tls"));
    private final JTextField separatorField = new JTextField(4);
    private final JCheckBox readOnlyBox = new JCheckBox(Messages.tr("editor.read.only"));
    private final JTextArea statusArea = new JTextArea(3, 1);
    private final JButton testButton = new JButton(Messages.tr("editor.test"));

    private final Tester tester;
    /**
     * Stays null for a new connection and holds the existing profile's id when editing, so
     * profileFromForm passes it through to the builder.
     */
    private String idBeingEdited;
    /**
     * Stays null unless onOk gets past validation, so Cancel, Escape and the window close button
     * all make the show methods return null.
     */
    private Result result;

    private ConnectionEditorDialog(Window owner, String title, Tester tester) {
        // APPLICATION_MODAL makes setVisible block the caller until dispose, which is why the show
        // methods can read result right after it.
        super(owner, title, Dialog.ModalityType.APPLICATION_MODAL);
        this.tester = tester;
        buildUi();
    }

    /** Shows the dialog for a new connection; null when cancelled. */
    public static Result showNew(Window owner, Tester tester) {
        ConnectionEditorDialog dialog = new ConnectionEditorDialog(owner, Messages.tr("editor.title.new"), tester);
        dialog.hostField.setText("localhost");
        dialog.portField.setText(String.valueOf(RedisConnectionProfile.DEFAULT_PORT));
        dialog.separatorField.setText(":");
        // Called explicitly because the dialog starts with auth unchecked and no action event has
        // fired yet to disable the credential fields.
        dialog.onAuthChanged();
        // Blocks here until OK, Cancel, Escape or close disposes the dialog.
        dialog.setVisible(true);
        return dialog.result;
    }

    /** Shows the dialog for editing; null when cancelled. */
    public static Result showEdit(Window owner, RedisConnectionProfile existing, boolean secretStored, Tester tester) {
        ConnectionEditorDialog dialog = new ConnectionEditorDialog(owner, Messages.tr("editor.title.edit"), tester);
        dialog.populateFrom(existing, secretStored);
        dialog.setVisible(true);
        return dialog.result;
    }

    private void populateFrom(RedisConnectionProfile p, boolean secretStored) {
        idBeingEdited = p.getId();
        nameField.setText(p.getName());
        hostField.setText(p.getHost());
        portField.setText(String.valueOf(p.getEffectivePort()));
        authBox.setSelected(p.isAuth());
        usernameField.setText(p.getUsername());
        // Remember is left unchecked only when auth is on and no secret is stored; with auth off
        // it is checked but disabled.
        rememberBox.setSelected(secretStored || !p.isAuth());
        if (secretStored) {
            secretField.setToolTipText(Messages.tr("editor.secret.keep.tooltip"));
        }
        tlsBox.setSelected(p.isTls());
        separatorField.setText(p.getEffectiveSeparator());
        readOnlyBox.setSelected(p.isReadOnly());
        // JCheckBox.setSelected does not fire action listeners, so the enabled state of the
        // credential fields has to be synced by hand.
        onAuthChanged();
    }

    private void buildUi() {
        authBox.addActionListener(e -> onAuthChanged());
        testButton.addActionListener(e -> runTest());
        // Leaving the host field turns a pasted URI into separate host, port, TLS and auth values
        // right away, before save or test.
        hostField.addFocusListener(new FocusAdapter() {
            @Override public void focusLost(FocusEvent e) {
                absorbUri();
            }
        });
        hostField.setToolTipText(Messages.tr("editor.host.tooltip"));
        usernameField.setToolTipText(Messages.tr("editor.username.tooltip"));
        separatorField.setToolTipText(Messages.tr("editor.separator.tooltip"));
        readOnlyBox.setToolTipText(Messages.tr("editor.read.only.tooltip"));

        JPanel form = new JPanel(new GridBagLayout());
        form.setBorder(BorderFactory.createEmptyBorder(10, 10, 6, 10));
        // addRow returns the next free row index, so each call stacks its field one GridBag row
        // lower.
        int row = 0;
        row = addRow(form, row, new JLabel(Messages.tr("editor.name")), nameField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.host")), hostField);
        row = addRow(form, row, null, hint(Messages.tr("editor.host.hint")));
        JPanel portRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        portRow.add(portField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.port")), portRow);
        row = addRow(form, row, null, authBox);
        row = addRow(form, row, new JLabel(Messages.tr("editor.username")), usernameField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.password")), secretField);
        row = addRow(form, row, null, rememberBox);
        row = addRow(form, row, null, tlsBox);
        JPanel separatorRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
        separatorRow.add(separatorField);
        row = addRow(form, row, new JLabel(Messages.tr("editor.separator")), separatorRow);
        addRow(form, row, null, readOnlyBox);

        statusArea.setEditable(false);
        statusArea.setLineWrap(true);
        statusArea.setWrapStyleWord(true);
        // Non-opaque so the status text looks like a label rather than an input box.
        statusArea.setOpaque(false);
        JScrollPane statusScroll = new JScrollPane(statusArea,
                JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        statusScroll.setBorder(BorderFactory.createEmptyBorder(0, 10, 0, 10));

        JButton ok = new JButton(Messages.tr("common.ok"));
        JButton cancel = new JButton(Messages.tr("common.cancel"));
        ok.addActionListener(e -> onOk());
        cancel.addActionListener(e -> dispose());
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(testButton);
        buttons.add(ok);
        buttons.add(cancel);

        JPanel south = new JPanel(new BorderLayout());
        south.add(statusScroll, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);

        JPanel content = new JPanel(new BorderLayout());
        content.setBorder(BorderFactory.createEmptyBorder(8, 8, 0, 8));
        content.add(form, BorderLayout.CENTER);
        content.add(south, BorderLayout.SOUTH);
        setContentPane(content);
        // Enter anywhere in the dialog triggers onOk, with its URI absorption and validation.
        getRootPane().setDefaultButton(ok);
        // Escape works like Cancel: it disposes the dialog without setting result.
        getRootPane().registerKeyboardAction(e -> dispose(),
                KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        pack();
        setResizable(false);
        setLocationRelativeTo(getOwner());
    }

    private static JLabel hint(String text) {
        // The fixed-width HTML div makes long hint text wrap at 280px instead of widening the
        // packed dialog.
        JLabel label = new JLabel("<html><div style='width:280px'>" + text + "</div></html>");
        // A disabled label is drawn in the look and feel's greyed-out color, which sets the hint
        // apart from editable fields.
        label.setEnabled(false);
        return label;
    }

    /**
     * Labels go in column 0 and fields in column 1, where they stretch horizontally. A null label
     * leaves column 0 empty, so checkboxes line up with the text fields.
     */
    private static int addRow(JPanel form, int row, JLabel label, JComponent field) {
        GridBagConstraints c = new GridBagConstraints();
        c.gridy = row;
        c.insets = new Insets(3, 3, 3, 3);
        c.anchor = GridBagConstraints.WEST;
        if (label != null) {
            c.gridx = 0;
            form.add(label, c);
        }
        c.gridx = 1;
        c.fill = GridBagConstraints.HORIZONTAL;
        c.weightx = 1;
        form.add(field, c);
        return row + 1;
    }

    /**
     * Only enables or disables the fields and never clears them; typedSecret and profileFromForm
     * check authBox themselves, so stale text in disabled fields is ignored.
     */
    private void onAuthChanged() {
        boolean auth = authBox.isSelected();
        usernameField.setEnabled(auth);
        secretField.setEnabled(auth);
        rememberBox.setEnabled(auth);
    }

    /**
     * Fills host, port, TLS, and auth fields from a pasted/loaded URI in the host field. A no-op
     * when the host field holds no parseable URI.
     */
    private void absorbUri() {
        RedisUri uri = RedisUri.parse(hostField.getText());
        // A null parse result, such as for a plain host name, leaves every field untouched.
        if (uri == null) {
            return;
        }
        hostField.setText(uri.host());
        portField.setText(String.valueOf(uri.port()));
        tlsBox.setSelected(uri.tls());
        // Auth is switched on only when the URI carries credentials. A URI with only a password
        // clears the username to "", while a URI without a password keeps any password already
        // typed.
        if (uri.username() != null || uri.password() != null) {
            authBox.setSelected(true);
            usernameField.setText(uri.username() == null ? "" : uri.username());
            if (uri.password() != null) {
                secretField.setText(uri.password());
            }
        }
        // The host becomes the name only when no name was entered, so a user-chosen name is never
        // overwritten.
        if (nameField.getText().isBlank()) {
            nameField.setText(uri.host());
        }
        onAuthChanged();
        statusArea.setText(Messages.tr("editor.uri.absorbed"));
    }

    /**
     * Assumes validateForm has passed, since parseInt throws on a non-numeric port. The username
     * is dropped when auth is off. The separator is not trimmed, so " " is kept as a space
     * separator, and only an empty field falls back to ":".
     */
    private RedisConnectionProfile profileFromForm() {
        return RedisConnectionProfile.builder()
                .id(idBeingEdited)
                .name(nameField.getText().trim())
                .host(hostField.getText().trim())
                .port(Integer.parseInt(portField.getText().trim()))
                .auth(authBox.isSelected())
                .username(authBox.isSelected() ? blankToNull(usernameField.getText()) : null)
                .tls(tlsBox.isSelected())
                .separator(separatorField.getText().isEmpty() ? ":" : separatorField.getText())
                .readOnly(readOnlyBox.isSelected())
                .build();
    }

    /**
     * Returns the message for the first failed check, or null when all pass. The port is trimmed
     * first, so " 6379 " passes, while "0", "70000" and "abc" all give the port error.
     */
    private String validateForm() {
        if (nameField.getText().isBlank()) {
            return Messages.tr("editor.error.name");
        }
        if (hostField.getText().isBlank()) {
            return Messages.tr("editor.error.host");
        }
        try {
            int port = Integer.parseInt(portField.getText().trim());
            if (port <= 0 || port > 65535) {
                return Messages.tr("editor.error.port");
            }
        } catch (NumberFormatException e) {
            return Messages.tr("editor.error.port");
        }
        return null;
    }

    /**
     * Yields null both when auth is off and when the password field is empty, so callers use the
     * profile's auth flag to tell those cases apart.
     */
    private String typedSecret() {
        if (!authBox.isSelected()) {
            return null;
        }
        String typed = new String(secretField.getPassword());
        return typed.isEmpty() ? null : typed;
    }

    private void runTest() {
        // All Swing fields are read here on the EDT before the background thread starts, so the
        // worker only sees the finished profile and secret.
        absorbUri();
        String problem = validateForm();
        if (problem != null) {
            statusArea.setText(problem);
            return;
        }
        RedisConnectionProfile profile = profileFromForm();
        String secret = typedSecret();
        // Disabled so a second test cannot start while one is running; the invokeLater block
        // re-enables it whichever way the test ends.
        testButton.setEnabled(false);
        statusArea.setText(Messages.tr("editor.testing"));
        Thread.ofVirtual().name("redis-test-connection").start(() -> {
            String text;
            try {
                text = tester.test(profile, secret);
            } catch (Exception e) {
                // Every Exception from the tester, checked or runtime, is turned into a status
                // line instead of escaping the thread.
                text = Messages.tr("editor.test.failed", e.getMessage());
            }
            // text is assigned in two branches, so it is not effectively final; this copy lets the
            // invokeLater lambda capture it.
            String shown = text;
            SwingUtilities.invokeLater(() -> {
                statusArea.setText(shown);
                // Scrolls the status area back to the first line after long multi-line results.
                statusArea.setCaretPosition(0);
                testButton.setEnabled(true);
            });
        });
    }

    private void onOk() {
        absorbUri();
        String problem = validateForm();
        if (problem != null) {
            statusArea.setText(problem);
            return;
        }
        RedisConnectionProfile profile = profileFromForm();
        // rememberSecret can only be true when auth is on. The secret itself may still be null if
        // nothing was typed, for example when editing a profile whose password is already stored.
        result = new Result(profile, typedSecret(), profile.isAuth() && rememberBox.isSelected());
        dispose();
    }

    /**
     * Returns the trimmed text, so " admin " becomes "admin", while null, "" and whitespace-only
     * input all become null.
     */
    private static String blankToNull(String text) {
        return text == null || text.isBlank() ? null : text.trim();
    }
}
