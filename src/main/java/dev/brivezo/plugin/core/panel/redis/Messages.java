package dev.brivezo.plugin.core.panel.redis;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import lombok.extern.slf4j.Slf4j;

/**
 * Thin wrapper over the plugin's {@link java.util.ResourceBundle} — English in
 * {@code messages.properties}, translations in {@code messages_<lang>.properties}.
 * The language comes from the commander (see
 * {@link dev.brivezo.platform.plugin.BrivezoPluginContext#getLocale()}), pushed here
 * in {@code preinit()} via {@link #use(Locale)}. Parameters are rendered with
 * {@link MessageFormat} ({@code {0}}, {@code {1}}, …) so that word order may
 * change between languages.
 */
@Slf4j
public final class Messages {

    /**
     * Base name of the properties bundle; it must match the resource path of messages.properties
     * on this class's class loader, or every tr() returns its key.
     */
    static final String BUNDLE = "dev.brivezo.plugin.core.panel.redis.messages";

    // Never consult a JVM-default (system-locale) bundle: a host may run with an
    // unrelated default locale, and our contract is English unless use() asked
    // otherwise. Without this, ResourceBundle would fall from messages_xx to a
    // system-locale bundle before the English one.
    private static final ResourceBundle.Control NO_SYSTEM_FALLBACK =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_PROPERTIES);

    /**
     * Both fields are volatile because use() may run on one thread while tr() is called from the
     * Swing thread.
     */
    private static volatile Locale locale = Locale.ENGLISH;
    private static volatile ResourceBundle bundle = load(Locale.ENGLISH);

    private Messages() {
        // static holder
    }

    /** Switches the active bundle; {@code null} means English. */
    public static void use(Locale language) {
        final Locale target = language == null ? Locale.ENGLISH : language;
        // The bundle is swapped before the locale, so a reader never formats with a new locale
        // against the old bundle's patterns for longer than this one gap.
        bundle = load(target);
        locale = target;
    }

    /** The locale in effect. */
    public static Locale locale() {
        return locale;
    }

    /** The translation of {@code key}, or the key itself (with a warning) if it is missing. */
    public static String tr(String key) {
        try {
            // A missing key never throws to the caller; the key text itself is shown instead, so a
            // gap in a translation stays visible but harmless.
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            log.warn("Missing message: {}", key);
            return key;
        }
    }

    /** The translation of {@code key} with {@code {0}}/{@code {1}} parameters filled in. */
    public static String tr(String key, Object... args) {
        final String pattern = tr(key);
        // With no arguments the pattern is returned untouched, so a literal brace or apostrophe in
        // it is not eaten by MessageFormat.
        if (args == null || args.length == 0) {
            return pattern;
        }
        try {
            // MessageFormat treats a single quote as an escape; a translation needs '' to show one
            // apostrophe.
            return new MessageFormat(pattern, locale).format(args);
        } catch (IllegalArgumentException e) {
            log.warn("Malformed message {}: {}", key, e.getMessage());
            return pattern;
        }
    }

    static ResourceBundle load(Locale language) {
        // The plugin's own class loader is used, so the bundle resolves inside the plugin even if
        // the host's context loader cannot see it.
        return ResourceBundle.getBundle(BUNDLE, language, Messages.class.getClassLoader(),
                NO_SYSTEM_FALLBACK);
    }
}
