/*
 * Pins down the defaults a PipelineStage gets when it overrides nothing but beforeTranscription.
 * These are a name from the class's simple name, a description and built-in flag derived from that
 * name, a fixed order, version and author, an enabled state kept in PluginRegistry, and hook
 * wrappers that pass values along or fall back when the stage throws.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import org.junit.jupiter.api.Test;

class PipelineStageTest {

    /** Replaces the processing config, or throws when asked to. */
    static class ReplacingPlugin implements PipelineStage {
        /**
         * Kept so the test can check by identity that beforeTranscriptionWithResult hands on this
         * exact object.
         */
        final ProcessingConfig replacement = new ProcessingConfig();
        /**
         * Set by the test to make the next beforeTranscription throw.
         */
        boolean fail;

        @Override
        public ProcessingConfig beforeTranscription(BatchFileItem file, ProcessingConfig processingConfig,
                                                    TranscriptionConfig transcriptionConfig) throws Exception {
            if (fail) {
                throw new IllegalStateException("stage failed");
            }
            return replacement;
        }
    }

    @Test
    void describesItselfFromItsName() {
        PipelineStage stage = new ReplacingPlugin();
        assertEquals("ReplacingPlugin", stage.getName());
        // The description splits the camel-case name into words and lowercases the later word, so
        // ReplacingPlugin becomes "Replacing plugin".
        assertEquals("Replacing plugin", stage.getDescription());
        // A stage that sets no order gets 500.
        assertEquals(500, stage.getOrder());
        assertEquals("1.0.0", stage.getVersion());
        assertEquals("AudioManager Project Contributors", stage.getAuthor());
        // A class name such as ReplacingPlugin is not built in, while the anonymous stage below,
        // which differs only in its class and the name it reports, is built in.
        assertFalse(stage.isBuiltIn());
        assertEquals("Default configuration", stage.getConfigurationSummary());
        assertFalse(stage.requiresRestart());

        PipelineStage builtIn = new PipelineStage() {
            @Override
            public String getName() {
                return "Translation";
            }
        };
        assertTrue(builtIn.isBuiltIn());
        // For a one-word name, the description is the name unchanged.
        assertEquals("Translation", builtIn.getDescription());
    }

    @Test
    void enabledStateIsKeptUnderTheName() {
        PipelineStage stage = new ReplacingPlugin();
        assertTrue(stage.isEnabled());
        // The flag is written to PluginRegistry under "ReplacingPlugin", so a brand-new instance
        // also reads disabled; the test sets it back to true to leave the shared registry as it
        // found it.
        stage.setEnabled(false);
        assertFalse(PluginRegistry.getInstance().isPluginEnabled("ReplacingPlugin"));
        assertFalse(new ReplacingPlugin().isEnabled());
        stage.setEnabled(true);
        assertTrue(stage.isEnabled());
    }

    @Test
    void hooksPassAlongAndFallBackWhenTheStageThrows() throws Exception {
        ReplacingPlugin stage = new ReplacingPlugin();
        BatchFileItem file = new BatchFileItem();
        ProcessingConfig proc = new ProcessingConfig();
        TranscriptionConfig trans = new TranscriptionConfig();
        TranscriptionResult result = new TranscriptionResult();
        stage.onLoad();

        // By default, afterTranscription hands back the same result object.
        assertSame(result, stage.afterTranscription(file, result, proc, trans));
        // The wrapper returns the processing config that beforeTranscription returned, followed by
        // the transcription config unchanged.
        assertArrayEquals(new Object[]{stage.replacement, trans},
                stage.beforeTranscriptionWithResult(file, proc, trans));
        stage.fail = true;
        // When beforeTranscription throws, the wrapper catches the exception and returns the
        // configs it was given.
        assertArrayEquals(new Object[]{proc, trans}, stage.beforeTranscriptionWithResult(file, proc, trans));
        stage.onUnload();
    }
}
