package audiomanager.model;

/**
 * The outcome of transcribing one audio file.
 */
public class TranscriptionResult {

    /** Detected language, or {@code null} when none was detected. */
    private String language;

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
