/*
 * Checks what BundledContent reports for this build, which AppConstants fixes as FULL: every
 * content flag is true, the Whisper model list is complete, and verifyAgainstDisk names the
 * required folders that are absent from an app folder.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.constants.AppConstants;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BundledContentTest {

    @Test
    void fullBuildShipsEverything() {
        // Fails if AppConstants.DISTRIBUTION is changed from FULL; the assertions after it assume
        // a FULL build.
        assertEquals(AppConstants.Distribution.FULL, BundledContent.getDistribution());
        assertTrue(BundledContent.hasWhisperX() && BundledContent.hasAnyBundledModels()
                && BundledContent.hasFullModelSet() && BundledContent.hasBundledFFmpeg()
                && BundledContent.hasAlignmentModel() && BundledContent.hasDiarizationModel());
        // The list is expected in exactly this order, from smallest model to largest.
        assertEquals(List.of("tiny", "base", "small", "medium", "large-v2", "large-v3"),
                BundledContent.bundledWhisperModels());
    }

    @Test
    void verifyAgainstDiskNamesEachMissingFolder(@TempDir Path appDir) throws Exception {
        // With only whisperx_env/ present, ffmpeg/ and models/ are reported, one message each, in
        // that order.
        Files.createDirectory(appDir.resolve("whisperx_env"));
        assertEquals(List.of("ffmpeg/ missing from FULL build", "models/ missing from FULL build"),
                BundledContent.verifyAgainstDisk(appDir));

        Files.createDirectory(appDir.resolve("ffmpeg"));
        Files.createDirectory(appDir.resolve("models"));
        // Once both folders exist, the report is empty.
        assertTrue(BundledContent.verifyAgainstDisk(appDir).isEmpty());
    }
}
