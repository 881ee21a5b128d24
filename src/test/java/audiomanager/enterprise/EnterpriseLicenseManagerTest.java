/*
 * Runs the licence manager against a loopback server from LicenseServerStub that answers every
 * request with a JSON refusal, so each test checks a failure path. The paths are refused
 * validation and activation, bad input refused without a request, features and status with no
 * licence, the audit summary, and an unreachable server. Each test gets its own server on a free
 * port and its own manager, and both are shut down after the test.
 */
package audiomanager.enterprise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import audiomanager.enterprise.EnterpriseLicenseManager.LicenseEvent;
import audiomanager.enterprise.EnterpriseLicenseManager.LicenseStatus;
import audiomanager.enterprise.EnterpriseLicenseManager.LicenseValidationResult;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import licenseserver.LicenseServerStub;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The licence jobs, tried against the licence-server stand-in, which refuses every licence. */
class EnterpriseLicenseManagerTest {

    private static final String FEATURE = EnterpriseLicenseManager.FEATURE_TRANSLATION;

    private LicenseServerStub server;
    private EnterpriseLicenseManager manager;

    @BeforeEach
    void start() throws Exception {
        // Port 0 picks a free port, so the tests don't clash with anything already listening.
        server = LicenseServerStub.start(0);
        manager = new EnterpriseLicenseManager(server.url());
    }

    @AfterEach
    void stop() {
        // The manager is shut down before the server it talks to is stopped.
        manager.shutdown();
        server.stop();
    }

    @Test
    void validationIsRefusedNotifiedAndAudited() throws Exception {
        List<LicenseEvent> events = new CopyOnWriteArrayList<>();
        List<String> statuses = new CopyOnWriteArrayList<>();
        // Copy-on-write lists are used because the listeners may run on a thread other than the
        // test's.
        manager.setEventListener(events::add);
        manager.setStatusListener(statuses::add);

        LicenseValidationResult result = manager.validateLicense("unknown-key", "org-1", "user-1").get();

        assertFalse(result.isValid());
        assertEquals("License refused", result.getMessage());
        // Exactly one event and one status notification are expected, and the status is the
        // event's display name.
        assertEquals(List.of(LicenseEvent.VALIDATION_FAILED), events);
        assertEquals(List.of(LicenseEvent.VALIDATION_FAILED.getDisplayName()), statuses);
        // A refused validation stores no result, organization, user or session.
        assertNull(manager.getValidationResult());
        assertNull(manager.getOrganizationId());
        assertNull(manager.getUserId());
        assertTrue(manager.getActiveSessions().isEmpty());
        // The report's audit summary uses string keys and keys byCategory by category name, unlike
        // the enum keys of AuditSummary; its one entry comes from the refused validation.
        Map<String, Object> audit = manager.generateComplianceReport().auditSummary;
        assertEquals(1L, audit.get("totalEntries"));
        assertEquals(1L, audit.get("last24Hours"));
        assertEquals(Map.of("LICENSE", 1L), audit.get("byCategory"));
    }

    @Test
    void emptyKeyAndMissingOrganizationAreRefusedBeforeAnyRequest() throws Exception {
        // An empty key and a null organization are caught before any request is made; each message
        // names the problem, and no audit entry is written.
        assertEquals("License key is empty", manager.validateLicense("", "org-1", "user-1").get().getMessage());
        assertEquals("Organization ID is missing",
                manager.validateLicense("unknown-key", null, "user-1").get().getMessage());
        assertEquals(0L, manager.getAuditLogger().getSummary().totalEntries);
    }

    @Test
    void activationIsRefusedAndThereIsNothingToDeactivate() throws Exception {
        EnterpriseLicenseManager.LicenseActivationResult result =
                manager.activateLicense("unknown-key", "code-1").get();
        assertFalse(result.isSuccess());
        assertEquals("License refused", result.getMessage());
        assertNull(manager.getCurrentLicense());
        // With nothing activated, deactivation completes with false.
        assertFalse(manager.deactivateLicense().get());
    }

    @Test
    void withNoLicenceFeaturesAreOffAndStatusIsInactive() {
        // Without an active licence, enableFeature changes nothing.
        manager.enableFeature(FEATURE);
        assertFalse(manager.isFeatureEnabled(FEATURE));
        assertTrue(manager.getEnabledFeatures().isEmpty());
        manager.disableFeature(FEATURE);
        assertFalse(manager.isFeatureEnabled(FEATURE));

        assertEquals(LicenseStatus.INACTIVE, manager.getLicenseStatus());
        assertEquals("No active license", manager.getLicenseSummary());
        // With no licence, the compliance report is not compliant.
        assertFalse(manager.generateComplianceReport().isCompliant());
    }

    @Test
    void auditLogCountsEntriesByCategory() {
        AuditLogger audit = manager.getAuditLogger();
        // An entry logged directly is dated now, so it counts in both the total and the last 24
        // hours.
        audit.log(AuditLogger.AuditCategory.LICENSE, "manual_check", "user-1", Map.of());
        AuditLogger.AuditSummary summary = audit.getSummary();
        assertEquals(1L, summary.totalEntries);
        assertEquals(1L, summary.last24Hours);
        assertEquals(Map.of(AuditLogger.AuditCategory.LICENSE, 1L), summary.byCategory);
    }

    @Test
    void serverThatIsNotListeningGivesServerError() throws Exception {
        String url = server.url();
        // The server is stopped before this manager is created, so nothing answers at the URL and
        // the message starts with "Server error: ".
        server.stop();
        EnterpriseLicenseManager offline = new EnterpriseLicenseManager(url);
        try {
            String message = offline.validateLicense("unknown-key", "org-1", "user-1").get().getMessage();
            assertTrue(message.startsWith("Server error: "), message);
        } finally {
            // This extra manager is shut down here, because the per-test cleanup only shuts down
            // the other one.
            offline.shutdown();
        }
    }
}
