package dev.brivezo.plugin.core.panel.redis;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.brivezo.plugin.core.panel.redis.resource.RedisResource;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class MessagesTest {

    @Test
    void textsWithArgumentsComeOutFilledIn() {
        RedisResource folder = RedisResource.folder("p", 0, false, "it's:".getBytes(), "it's");
        var targets = new RedisFilePanelPlugin.DeleteTargets("p", 0, List.of(), List.of(folder), 50000, true);
        assertEquals("Delete the folder \"it's:\" with all keys in it (at least 50,000)?",
                RedisFilePanelPlugin.deleteQuestion(targets, folder));
        assertEquals("local requires a password:", Messages.tr("secret.prompt.required", "local"));
    }

    @Test
    void everyKeyTheSourcesUseHasAnEnglishText() throws Exception {
        // Keys built at run time, from a literal base and a suffix.
        TreeSet<String> used = new TreeSet<>(List.of("delete.confirm.folder.partial", "delete.confirm.mixed.partial",
                "edit.expected.hash"));
        Pattern literal = Pattern.compile("\"([a-z]+(\\.[a-z]+)+)\"");
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(f -> f.toString().endsWith(".java")).toList()) {
                String source = Files.readString(file);
                if (!source.contains("Messages.tr(")) {
                    continue;
                }
                Matcher m = literal.matcher(source);
                while (m.find()) {
                    used.add(m.group(1));
                }
            }
        }
        ResourceBundle bundle = Messages.load(java.util.Locale.ENGLISH);
        // Dotted literals that are not message keys: action and event types, settings keys.
        used.removeIf(key -> key.matches("(redis|filepanel|mainpanel|plugin|refresh|result|accept|profiles|dev|java)\\..*"));
        used.removeIf(bundle::containsKey);
        assertEquals(new TreeSet<>(), used);
    }
}
