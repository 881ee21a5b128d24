/*
 * Runs each job of the library once on input it builds itself and prints what comes back. The jobs
 * are the bundled-content checks against a temporary app folder, the GPU model advisory, metadata
 * sidecars, the microphone lock, a pipeline stage, and licence handling against a loopback server
 * from LicenseServerStub that refuses every request. The GPU, lock and stage sections put back the
 * process-wide state they changed before the next section starts. The sidecar section reuses the
 * temporary folder made for the content check.
 */
package audiomanager.example;

import audiomanager.core.BundledContent;
import audiomanager.core.GpuModelAdvisory;
import audiomanager.core.ID3TagWriter;
import audiomanager.core.MicrophoneLock;
import audiomanager.core.PipelineStage;
import audiomanager.enterprise.AuditLogger;
import audiomanager.enterprise.EnterpriseLicenseManager;
import audiomanager.model.BatchFileItem;
import audiomanager.model.ProcessingConfig;
import audiomanager.model.TranscriptionConfig;
import audiomanager.model.TranscriptionResult;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import licenseserver.LicenseServerStub;

/**
 * A caller of the library: uses each of its jobs once on input it makes and prints
 * what comes back. The licence jobs run against the licence-server stand-in, which refuses.
 */
public final class Example {

    /** A stage of the caller's own, named by its class. */
    static class GreetingPlugin implements PipelineStage {
        /**
         * Overrides only onLoad; every other member comes from the interface defaults that
         * PipelineStageTest pins down.
         */
        @Override
        public void onLoad() {
            System.out.println("  GreetingPlugin loaded");
        }
    }

    /**
     * Declares Exception because temp-file creation, file reads and the futures' get() all throw
     * checked exceptions.
     */
    public static void main(String[] args) throws Exception {
        System.out.println("== Build content ==");
        System.out.println("  distribution " + BundledContent.getDistribution()
                + ", models " + BundledContent.bundledWhisperModels()
                + ", WhisperX " + BundledContent.hasWhisperX()
                + ", FFmpeg " + BundledContent.hasBundledFFmpeg()
                + ", any models " + BundledContent.hasAnyBundledModels()
                + ", full set " + BundledContent.hasFullModelSet()
                + ", alignment " + BundledContent.hasAlignmentModel()
                + ", diarization " + BundledContent.hasDiarizationModel());
        // A fresh, empty temporary folder serves as the app folder, and only models/ is created in
        // it, so verifyAgainstDisk has absent folders to report.
        Path appDir = Files.createTempDirectory("audiomanager-app");
        Files.createDirectory(appDir.resolve("models"));
        // BundledContentTest shows the report format: one entry per absent folder, such as
        // "ffmpeg/ missing from FULL build", or an empty list when nothing is absent.
        System.out.println("  missing from " + appDir + ": " + BundledContent.verifyAgainstDisk(appDir));

        System.out.println("== GPU advisory ==");
        // GpuModelAdvisoryTest shows that on a machine without a GPU, "small" gives SHOW_WARNING
        // and conditionHolds gives true.
        System.out.println("  consult(small): " + GpuModelAdvisory.consult("small")
                + ", conditionHolds(small): " + GpuModelAdvisory.conditionHolds("small"));
        // One dismissal is below the three that GpuModelAdvisoryTest needs before
        // isPermanentlyDismissed turns true.
        GpuModelAdvisory.recordDismissal();
        System.out.println("  after a dismissal: count " + GpuModelAdvisory.getDismissCount()
                + ", permanently dismissed " + GpuModelAdvisory.isPermanentlyDismissed());
        // Switching to tiny sets the dismissal count back to 0, so this prints 0 where the line
        // above printed 1.
        GpuModelAdvisory.recordSwitchedToTiny();
        System.out.println("  after switching to tiny: count " + GpuModelAdvisory.getDismissCount());
        // The advisory keeps its counts in static state, so it is reset here to leave nothing
        // behind for other code in the same process.
        GpuModelAdvisory.reset();

        System.out.println("== Metadata sidecars ==");
        // ID3TagWriterTest shows the audio file need not even exist; the sidecar is written beside
        // it, at the audio path plus ".meta".
        File audio = Files.createTempFile(appDir, "interview", ".wav").toFile();
        // Null artist and album fall back to defaults, as ID3TagWriterTest shows for an all-null
        // call.
        ID3TagWriter.writeTags(audio, "Interview", null, null, "en");
        TranscriptionResult result = new TranscriptionResult();
        // The language becomes the Language line, and the title is the file name with only its
        // last extension dropped.
        result.setLanguage("fr");
        ID3TagWriter.writeTagsFromTranscription(audio, result);
        // String.indent prefixes two spaces to each line and ends the text with a newline, so
        // print is used instead of println to avoid a blank line.
        System.out.print(Files.readString(Path.of(audio.getPath() + ".meta")).indent(2));

        System.out.println("== Microphone lock ==");
        MicrophoneLock lock = MicrophoneLock.getInstance();
        // The first acquire wins; the second returns false because "live" still holds the lock.
        System.out.println("  live acquires: " + lock.tryAcquire("live", "Live Mode recording")
                + ", dictation acquires: " + lock.tryAcquire("dictation", "Dictation"));
        // getHeldDurationMs counts milliseconds since the acquire; had no reason been given, the
        // reason would read as the owner id.
        System.out.println("  held " + lock.isHeld() + " by " + lock.getOwner() + " (" + lock.getHeldReason()
                + ", " + lock.getHeldDurationMs() + " ms), held by live " + lock.isHeldBy("live"));
        // release frees the lock only when the owner calls it; forceClear then clears it whatever
        // its state, so the lock ends this section free.
        lock.release("live");
        lock.forceClear();
        System.out.println("  after release: held " + lock.isHeld());

        System.out.println("== Pipeline stage ==");
        PipelineStage stage = new GreetingPlugin();
        stage.onLoad();
        System.out.println("  " + stage.getName() + ": \"" + stage.getDescription() + "\" v" + stage.getVersion()
                + " by " + stage.getAuthor() + ", order " + stage.getOrder() + ", built-in " + stage.isBuiltIn()
                + ", " + stage.getConfigurationSummary() + ", restart " + stage.requiresRestart());
        // The flag is stored in the process-wide PluginRegistry under the stage's name, so any
        // GreetingPlugin instance would read false until the next line sets it back.
        stage.setEnabled(false);
        System.out.println("  enabled after setEnabled(false): " + stage.isEnabled());
        stage.setEnabled(true);
        ProcessingConfig proc = new ProcessingConfig();
        TranscriptionConfig trans = new TranscriptionConfig();
        BatchFileItem file = new BatchFileItem();
        // Returns the two configs the stage hands on, processing config first; true is printed
        // only when both are the very objects passed in.
        Object[] configs = stage.beforeTranscriptionWithResult(file, proc, trans);
        System.out.println("  configs passed along: " + (configs[0] == proc && configs[1] == trans) + ", result passed along: "
                + (stage.afterTranscription(file, result, proc, trans) == result));
        stage.onUnload();

        System.out.println("== Enterprise licence (stand-in server, refuses) ==");
        // Port 0 lets the system pick a free loopback port, and url() reports the port chosen.
        LicenseServerStub server = LicenseServerStub.start(0);
        EnterpriseLicenseManager manager = new EnterpriseLicenseManager(server.url());
        try {
            // The listeners are set before any call, so the refusal's VALIDATION_FAILED event and
            // its display name are printed.
            manager.setEventListener(event -> System.out.println("  event: " + event));
            manager.setStatusListener(status -> System.out.println("  status: " + status));
            // get() blocks until the future completes; the server's JSON refusal yields valid
            // false and the message "License refused".
            EnterpriseLicenseManager.LicenseValidationResult validation =
                    manager.validateLicense("example-key-unknown-to-the-server", "example-org", "example-user").get();
            System.out.println("  validate: valid " + validation.isValid() + ", " + validation.getMessage());
            EnterpriseLicenseManager.LicenseActivationResult activation =
                    manager.activateLicense("example-key-unknown-to-the-server", "example-code").get();
            System.out.println("  activate: success " + activation.isSuccess() + ", " + activation.getMessage());
            // With no activated licence, this prints false.
            System.out.println("  deactivate: " + manager.deactivateLicense().get());
            // Without a licence, enableFeature has no effect, so translation stays off and the
            // enabled set stays empty.
            manager.enableFeature(EnterpriseLicenseManager.FEATURE_TRANSLATION);
            System.out.println("  translation enabled: "
                    + manager.isFeatureEnabled(EnterpriseLicenseManager.FEATURE_TRANSLATION)
                    + ", enabled features " + manager.getEnabledFeatures());
            manager.disableFeature(EnterpriseLicenseManager.FEATURE_TRANSLATION);
            // After the refusals the status is INACTIVE and the summary is "No active license";
            // licence, validation result, organization and user stay null and sessions stay empty,
            // because a failed validation stores nothing.
            System.out.println("  status " + manager.getLicenseStatus() + ", summary \"" + manager.getLicenseSummary()
                    + "\", licence " + manager.getCurrentLicense() + ", validation " + manager.getValidationResult()
                    + ", sessions " + manager.getActiveSessions() + ", organization " + manager.getOrganizationId()
                    + ", user " + manager.getUserId());
            EnterpriseLicenseManager.ComplianceReport report = manager.generateComplianceReport();
            System.out.println("  " + report + " audit " + report.auditSummary);
            // Adds one LICENSE entry whose details hold the command-line arguments as text, so the
            // count printed next is one higher than the total in the report just printed.
            manager.getAuditLogger().log(AuditLogger.AuditCategory.LICENSE,
                    "example_run", "example-user", Map.of("args", Arrays.toString(args)));
            System.out.println("  audit entries: " + manager.getAuditLogger().getSummary().totalEntries);
        } finally {
            // Runs even when a call above throws, and shuts the manager down before the server it
            // talks to is stopped.
            manager.shutdown();
            server.stop();
        }
    }
}
