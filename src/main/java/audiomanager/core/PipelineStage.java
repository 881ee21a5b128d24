package audiomanager.core;

/**
 * Interface for transcription pipeline stages (plugins, features, hooks).
 * Allows injecting custom logic before/after transcription.
 * 
 * Implement this interface to:
 * - Enhance audio before transcription
 * - Post-process transcription results
 * - Apply custom formatting
 * - Send notifications
 * - Any other pipeline extension
 */
public interface PipelineStage {
    
    /**
     * Returns the unique name of this plugin/stage.
     * Defaults to the simple class name.
     */
    default String getName() {
        // An anonymous class has an empty simple name, which then becomes its registry key.
        return getClass().getSimpleName();
    }
    
    /**
     * Whether this plugin is enabled.
     * Default implementation uses PluginRegistry.
     */
    default boolean isEnabled() {
        // Enabled state is stored in PluginRegistry under getName(), so renaming the class or
        // overriding getName moves the stage to a different key.
        return PluginRegistry.getInstance().isPluginEnabled(getName());
    }
    
    /**
     * Sets the enabled state of this plugin.
     * Default implementation uses PluginRegistry.
     */
    default void setEnabled(boolean enabled) {
        if (enabled) {
            PluginRegistry.getInstance().enablePlugin(getName());
        } else {
            PluginRegistry.getInstance().disablePlugin(getName());
        }
    }
    
    /**
     * Returns a human-readable description of this plugin.
     * Can be overridden for better UI display.
     */
    default String getDescription() {
        String name = getName();
        // Replace a trailing "Plugin" suffix with " plugin"
        if (name.endsWith("Plugin") && name.length() > 6) {
            return name.substring(0, name.length() - 6) + " plugin";
        }
        return name;
    }
    
    /**
     * Returns the execution order (lower = earlier).
     */
    default int getOrder() {
        // A middle value, so stages can be ordered on either side of the default.
        return 500;
    }
    
    /**
     * Called before transcription starts.
     * 
     * @param file Audio file being processed
     * @param processingConfig Current processing configuration
     * @param transcriptionConfig Current transcription configuration
     * @return Possibly modified processing configuration
     * @throws Exception If the stage fails
     */
    default audiomanager.model.ProcessingConfig beforeTranscription(
            audiomanager.model.BatchFileItem file,
            audiomanager.model.ProcessingConfig processingConfig,
            audiomanager.model.TranscriptionConfig transcriptionConfig
    ) throws Exception {
        return processingConfig; // Default: no changes
    }
    
    /**
     * Called after transcription completes.
     * 
     * @param file Audio file processed
     * @param result Transcription result
     * @param processingConfig Current processing configuration
     * @param transcriptionConfig Current transcription configuration
     * @return Possibly modified transcription result
     * @throws Exception If the stage fails
     */
    default audiomanager.model.TranscriptionResult afterTranscription(
            audiomanager.model.BatchFileItem file,
            audiomanager.model.TranscriptionResult result,
            audiomanager.model.ProcessingConfig processingConfig,
            audiomanager.model.TranscriptionConfig transcriptionConfig
    ) throws Exception {
        return result; // Default: no changes
    }
    
    /**
     * Combined hook that receives both current configs and returns both.
     * By default delegates to {@link #beforeTranscription}; if that throws,
     * the original configs are returned unchanged.
     * 
     * @param file Audio file being processed
     * @param processingConfig Current processing configuration
     * @param transcriptionConfig Current transcription configuration
     * @return Array with [processingConfig, transcriptionConfig]
     */
    default Object[] beforeTranscriptionWithResult(
            audiomanager.model.BatchFileItem file,
            audiomanager.model.ProcessingConfig processingConfig,
            audiomanager.model.TranscriptionConfig transcriptionConfig
    ) {
        // Any exception is swallowed without logging, and the incoming configs are returned.
        // transcriptionConfig is always passed through unchanged.
        try {
            audiomanager.model.ProcessingConfig newProc = beforeTranscription(file, processingConfig, transcriptionConfig);
            // Index 0 is the ProcessingConfig and index 1 the TranscriptionConfig; callers depend
            // on this order.
            return new Object[]{newProc, transcriptionConfig};
        } catch (Exception e) {
            return new Object[]{processingConfig, transcriptionConfig};
        }
    }

    /**
     * Plugin version (useful for debugging and compatibility tracking)
     */
    default String getVersion() {
        return "1.0.0";
    }

    /**
     * Plugin author/creator
     */
    default String getAuthor() {
        return "AudioManager Project Contributors";
    }

    /**
     * Lifecycle hook called when plugin is loaded
     */
    default void onLoad() {
    }

    /**
     * Lifecycle hook called when plugin is being unloaded
     */
    default void onUnload() {
    }

    /**
     * Indicates if this is a built-in plugin (vs. third-party)
     */
    default boolean isBuiltIn() {
        // Compares against display names, not the class-name default, so a stage counts as
        // built-in only if it overrides getName with one of these exact, case-sensitive strings.
        String name = getName();
        return name.equals("Audio Normalization") || 
               name.equals("Speaker Diarization") ||
               name.equals("ID3 Tagging") ||
               name.equals("Translation") ||
               name.equals("AI Editing");
    }

    /**
     * Returns a summary of current configuration for UI display
     */
    default String getConfigurationSummary() {
        return "Default configuration";
    }

    /**
     * Indicates if plugin requires app restart for configuration changes
     */
    default boolean requiresRestart() {
        return false;
    }
}
