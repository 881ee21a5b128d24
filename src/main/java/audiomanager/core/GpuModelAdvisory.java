package audiomanager.core;

import java.util.prefs.Preferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * GpuModelAdvisory implements the GPU advisory policy used by the
 * model-selection UI.
 *
 * <p>The rule is deliberately simple and non-intrusive: when a user selects a
 * Whisper model other than {@code tiny} AND no GPU is available, they should
 * be asked whether they really want to proceed.</p>
 *
 * <p>The advisory is <em>not</em> a hard block and we never force the use of
 * {@code tiny}. The user may always continue; we simply remember that they did,
 * and stop asking after {@value #DISMISS_THRESHOLD} dismissals. The dismissal
 * count is persisted via {@link Preferences}.</p>
 *
 * <p>This class is stateless from the model-selection perspective; the caller
 * owns the selected model name and feeds it to {@link #consult(String)} each
 * time the UI needs a decision.</p>
 */
public final class GpuModelAdvisory {

    private static final Logger LOGGER = LoggerFactory.getLogger(GpuModelAdvisory.class);

    /**
     * The model considered safe to run on CPU.
     */
    private static final String SAFE_MODEL = "tiny";

    /**
     * After the user has dismissed the advisory this many times, we stop asking.
     */
    public static final int DISMISS_THRESHOLD = 3;

    /**
     * A node per package path under the user root; both keys here are prefixed gpu_advisory_.
     */
    private static final Preferences PREFS = Preferences.userNodeForPackage(GpuModelAdvisory.class);

    private GpuModelAdvisory() { }

    // --- Public API ---------------------------------------------------------

    /**
     * Outcome of a single {@link #consult(String)} call — tells the caller
     * whether to show the advisory now, skip it, or hide it silently.
     */
    public enum Decision {
        /** Advisory does not apply (GPU present / safe model). */
        NOT_APPLICABLE,
        /** Show the advisory dialog this time. */
        SHOW_WARNING,
        /** User has permanently dismissed the advisory — stay silent. */
        PERMANENTLY_DISMISSED
    }

    /**
     * Decides whether the advisory should be presented for a given model.
     *
     * @param selectedModel the Whisper model name currently selected (may be
     *                      {@code null} or empty).
     * @return a {@link Decision} the caller should honour.
     */
    public static Decision consult(String selectedModel) {
        // Order matters: the model and GPU checks run before the dismissal flag, so
        // PERMANENTLY_DISMISSED is returned only when the advisory would otherwise apply. Checking
        // the model first also skips GPU detection for the safe model.
        if (isModelSafe(selectedModel)) {
            LOGGER.debug("GPU advisory not applicable: model '{}' is safe on CPU", selectedModel);
            return Decision.NOT_APPLICABLE;
        }
        if (isGpuAvailable()) {
            LOGGER.debug("GPU advisory not applicable: GPU is available");
            return Decision.NOT_APPLICABLE;
        }
        if (isPermanentlyDismissed()) {
            LOGGER.debug("GPU advisory permanently dismissed");
            return Decision.PERMANENTLY_DISMISSED;
        }
        LOGGER.debug("GPU advisory warranted: model='{}', no GPU, dismissCount={}",
                selectedModel, getDismissCount());
        return Decision.SHOW_WARNING;
    }

    /**
     * Convenience for callers that only need a yes/no: {@code true} when the
     * selected model is not safe on CPU and no GPU is available, regardless of
     * any recorded dismissals.
     */
    public static boolean conditionHolds(String selectedModel) {
        // Ignores the dismissal count and flag.
        return !isModelSafe(selectedModel) && !isGpuAvailable();
    }

    /**
     * Records a dismissal ("Continue anyway"). Increments the counter; when it
     * reaches {@link #DISMISS_THRESHOLD} the advisory is permanently disabled.
     */
    public static void recordDismissal() {
        int count = getDismissCount() + 1;
        PREFS.putInt("gpu_advisory_dismiss_count", count);
        LOGGER.debug("GPU advisory dismissed (count={}/{})", count, DISMISS_THRESHOLD);
        // With a threshold of 3, the third dismissal (count 2 to 3) sets the flag. consult reads
        // only the flag, so changing DISMISS_THRESHOLD affects stored counts only at the next
        // dismissal. Further dismissals keep raising the count.
        if (count >= DISMISS_THRESHOLD) {
            PREFS.putBoolean("gpu_advisory_dismissed", true);
            LOGGER.info("GPU advisory permanently suppressed after {} dismissals", DISMISS_THRESHOLD);
        }
    }

    /**
     * Resets the dismissal counter and the permanent-dismissal flag. Called when
     * the user chooses the safe default model.
     */
    public static void recordSwitchedToTiny() {
        // Stores 0 rather than removing the key; getDismissCount reads 0 either way.
        PREFS.putInt("gpu_advisory_dismiss_count", 0);
        PREFS.remove("gpu_advisory_dismissed");
        LOGGER.info("GPU advisory counter reset — user switched to '{}'", SAFE_MODEL);
    }

    /**
     * Resets all state, including the permanent-dismissal flag.
     */
    public static void reset() {
        PREFS.remove("gpu_advisory_dismiss_count");
        PREFS.remove("gpu_advisory_dismissed");
        LOGGER.debug("GPU advisory state reset");
    }

    /** Number of times the user has dismissed the advisory. */
    public static int getDismissCount() {
        return PREFS.getInt("gpu_advisory_dismiss_count", 0);
    }

    /** Whether the advisory is permanently suppressed. */
    public static boolean isPermanentlyDismissed() {
        return PREFS.getBoolean("gpu_advisory_dismissed", false);
    }

    // --- Classification helpers --------------------------------------------

    private static boolean isModelSafe(String model) {
        // Null or blank counts as safe, so no advisory appears before a model is chosen. Trim and
        // ignore-case mean " Tiny " matches.
        if (model == null || model.isBlank()) return true;
        return SAFE_MODEL.equalsIgnoreCase(model.trim());
    }

    /**
     * Runs detectGpu on every call. Any detection failure counts as no GPU, which leans toward
     * showing the advisory rather than hiding it.
     */
    private static boolean isGpuAvailable() {
        try {
            GpuConfig config = GpuConfig.getInstance();
            config.detectGpu();
            return config.isGpuAvailable();
        } catch (Exception e) {
            LOGGER.debug("GPU detection failed ({}); treating as no GPU", e.getMessage());
            return false;
        }
    }
}
