package audiomanager.model;

/**
 * How a file is transcribed; passed along by pipeline stages.
 */
public class TranscriptionConfig {
}
