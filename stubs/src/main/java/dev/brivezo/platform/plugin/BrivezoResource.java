package dev.brivezo.platform.plugin;

import java.io.InputStream;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * Stand-in for the commander's resource: one row of a panel, backed by a file path unless a
 * plug-in overrides {@link #openInputStream}. The metadata map holds the row's column values.
 */
@Getter
@Setter
public class BrivezoResource implements Serializable {

    private static final long serialVersionUID = 1L;

    private final transient Path path;
    private String uuid;
    private String fullPath;
    protected String name;
    private boolean folder;
    private boolean readable = true;
    private long length;
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    public BrivezoResource(Path path) {
        this.path = path;
    }

    public InputStream openInputStream(OpenOption... options) throws Exception {
        return Files.newInputStream(path, options);
    }
}
