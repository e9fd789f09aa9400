package dev.brivezo.platform.plugin;

import dev.brivezo.platform.BrivezoCredentialStore;
import dev.brivezo.platform.BrivezoSettings;
import dev.brivezo.platform.events.BrivezoEventBus;

import java.util.Locale;

import lombok.Value;

/** Stand-in for the commander's plug-in context: what the host hands each plug-in in preinit. */
@Value
public class BrivezoPluginContext {
    Locale locale;
    BrivezoSettings settings;
    BrivezoCredentialStore credentialStore;
    BrivezoEventBus eventBus;
}
