package dev.brivezo.platform.plugin;

/** Stand-in for the commander's menu entry: a label, its accelerator and the action it sends. */
public record BrivezoMenuResource(String label, String accelerator, String actionType) {
}
