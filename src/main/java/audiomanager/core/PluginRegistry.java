package audiomanager.core;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide record of which pipeline stages are enabled, kept under each
 * stage's name. A stage is enabled until it is disabled.
 */
public final class PluginRegistry {

    private static final Logger LOGGER = LoggerFactory.getLogger(PluginRegistry.class);

    /** Singleton — shared across the entire JVM. */
    private static final PluginRegistry INSTANCE = new PluginRegistry();

    private final Map<String, Boolean> enabledByName = new ConcurrentHashMap<>();

    private PluginRegistry() { }

    public static PluginRegistry getInstance() {
        return INSTANCE;
    }

    public boolean isPluginEnabled(String name) {
        return enabledByName.getOrDefault(name, true);
    }

    public void enablePlugin(String name) {
        enabledByName.put(name, true);
        LOGGER.info("Plugin enabled: {}", name);
    }

    public void disablePlugin(String name) {
        enabledByName.put(name, false);
        LOGGER.info("Plugin disabled: {}", name);
    }
}
