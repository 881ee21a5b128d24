/*
 * Exercises GpuModelAdvisory on a machine without a CUDA GPU. The tests cover which model names
 * trigger a warning, and how three dismissals make the warning permanent until the user switches
 * to tiny. Before each test the GPU is detected and the advisory's static state is reset, so the
 * order of the tests doesn't matter.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import audiomanager.core.GpuModelAdvisory.Decision;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The advisory on a machine with no GPU; skipped where GpuConfig finds one. */
class GpuModelAdvisoryTest {

    @BeforeEach
    void noGpuAndFreshState() {
        // detectGpu runs nvidia-smi; if a GPU is found, assumeFalse skips the test instead of
        // failing it.
        GpuConfig.getInstance().detectGpu();
        assumeFalse(GpuConfig.getInstance().isGpuAvailable(), "a GPU is available here");
        GpuModelAdvisory.reset();
    }

    @Test
    void safeOrUnsetModelIsNotApplicableOthersWarn() {
        // Model names are trimmed and compared without case, so " Tiny " counts as tiny; a blank
        // or null name counts as unset and gives no warning.
        assertEquals(Decision.NOT_APPLICABLE, GpuModelAdvisory.consult(" Tiny "));
        assertEquals(Decision.NOT_APPLICABLE, GpuModelAdvisory.consult(" "));
        assertFalse(GpuModelAdvisory.conditionHolds(null));
        // Any other model, such as small, warns when there is no GPU.
        assertEquals(Decision.SHOW_WARNING, GpuModelAdvisory.consult("small"));
        assertTrue(GpuModelAdvisory.conditionHolds("small"));
    }

    @Test
    void thirdDismissalIsPermanentUntilSwitchedToTiny() {
        GpuModelAdvisory.recordDismissal();
        GpuModelAdvisory.recordDismissal();
        // Two dismissals still leave the warning showing.
        assertEquals(Decision.SHOW_WARNING, GpuModelAdvisory.consult("medium"));
        GpuModelAdvisory.recordDismissal();
        assertEquals(3, GpuModelAdvisory.getDismissCount());
        assertTrue(GpuModelAdvisory.isPermanentlyDismissed());
        // consult now reports the permanent dismissal, while conditionHolds stays true because it
        // ignores dismissals.
        assertEquals(Decision.PERMANENTLY_DISMISSED, GpuModelAdvisory.consult("medium"));
        assertTrue(GpuModelAdvisory.conditionHolds("medium"));

        // Switching to tiny zeroes the count and lifts the permanent dismissal.
        GpuModelAdvisory.recordSwitchedToTiny();
        assertEquals(0, GpuModelAdvisory.getDismissCount());
        assertEquals(Decision.SHOW_WARNING, GpuModelAdvisory.consult("medium"));
    }
}
