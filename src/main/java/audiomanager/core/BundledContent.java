package audiomanager.core;

import audiomanager.constants.AppConstants;
import audiomanager.constants.AppConstants.Distribution;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * BundledContent answers what the current build is expected to ship.
 *
 * <p>The build-time {@link AppConstants#DISTRIBUTION} determines which bundled
 * components should be present; {@link #verifyAgainstDisk(Path)} checks the
 * expected directories on disk and reports any that are missing.
 */
public final class BundledContent {

    private static final Logger LOGGER = LoggerFactory.getLogger(BundledContent.class);

    private BundledContent() { }

    public static Distribution getDistribution() {
        return AppConstants.DISTRIBUTION;
    }

    /** {@code true} when WhisperX is bundled in the current build. */
    public static boolean hasWhisperX() {
        // hasWhisperX, hasAnyBundledModels, hasBundledFFmpeg and hasAlignmentModel share this
        // rule; true for BASIC and FULL. Keep them in step with the directories checked in
        // verifyAgainstDisk.
        return getDistribution() != Distribution.MINIMALIST;
    }

    /**
     * {@code true} when this build ships any local STT model. MINIMALIST is
     * the only distribution that omits all models.
     */
    public static boolean hasAnyBundledModels() {
        return getDistribution() != Distribution.MINIMALIST;
    }

    /** {@code true} when this build ships the full multi-model set. */
    public static boolean hasFullModelSet() {
        return getDistribution() == Distribution.FULL;
    }

    /** {@code true} when this build ships an FFmpeg binary. */
    public static boolean hasBundledFFmpeg() {
        return getDistribution() != Distribution.MINIMALIST;
    }

    /**
     * The Whisper models that the current distribution is expected to bundle.
     */
    public static List<String> bundledWhisperModels() {
        // Switch expression with no default, so a new Distribution constant will not compile until
        // it is given a model list here.
        return switch (getDistribution()) {
            case MINIMALIST -> List.of();
            case BASIC -> List.of("tiny", "base", "small");
            case FULL -> List.of("tiny", "base", "small", "medium", "large-v2", "large-v3");
        };
    }

    /** {@code true} when an alignment model is expected bundled. */
    public static boolean hasAlignmentModel() {
        return getDistribution() != Distribution.MINIMALIST;
    }

    /** {@code true} when the diarization model is expected bundled. */
    public static boolean hasDiarizationModel() {
        return getDistribution() == Distribution.FULL;
    }

    /**
     * Verifies that the expected directories under {@code appDir} exist for the
     * build-time distribution. Returns a human-readable list of missing items —
     * empty if everything is consistent.
     */
    public static List<String> verifyAgainstDisk(Path appDir) {
        // A fresh mutable list on each call; empty means consistent.
        List<String> problems = new ArrayList<>();

        // Switch statement, not expression: a new Distribution constant without a case here
        // compiles and gets no checks at all.
        switch (getDistribution()) {
            case MINIMALIST -> {
                // Nothing to verify — absence is the expected state.
            }
            // Each check is independent, so every missing directory is reported in one pass. Only
            // directory presence is checked, not the files inside.
            case BASIC, FULL -> {
                if (!Files.isDirectory(appDir.resolve("ffmpeg"))) {
                    problems.add("ffmpeg/ missing from " + getDistribution() + " build");
                }
                if (!Files.isDirectory(appDir.resolve("whisperx_env"))) {
                    problems.add("whisperx_env/ missing from " + getDistribution() + " build");
                }
                if (!Files.isDirectory(appDir.resolve("models"))) {
                    problems.add("models/ missing from " + getDistribution() + " build");
                }
            }
        }

        return problems;
    }
}
