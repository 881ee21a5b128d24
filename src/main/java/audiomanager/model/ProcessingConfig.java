package audiomanager.model;

/**
 * How audio is processed before transcription; passed along by pipeline stages.
 */
public class ProcessingConfig {
}
