/*
 * Manages one enterprise license per instance: it validates, activates and deactivates license
 * keys against a remote server over JSON HTTP POST, and keeps the accepted license, its feature
 * flags and the local user sessions in shared fields. The public validate, activate and deactivate
 * calls run asynchronously and hand their requests to postToServer. A successful validation is
 * accepted only after an RSA signature check against a public key read from the classpath, and
 * each of these calls writes an audit entry. A daemon thread started by the constructor sends a
 * heartbeat every five minutes and drops the license when the server reports it invalid. Feature
 * checks, status, summaries and compliance reports are computed from whatever license is current
 * when they are called. shutdown stops the heartbeat thread and then requests deactivation.
 */
package audiomanager.enterprise;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Enterprise license manager with volume licensing, feature gates, and compliance support.
 * Supports site licenses, concurrent users, and audit logging.
 */
public class EnterpriseLicenseManager {

    private static final Logger LOGGER = LoggerFactory.getLogger(EnterpriseLicenseManager.class);
    
    // License validation endpoints
    private static final String LICENSE_SERVER_URL = "https://api.license.example/license";
    /**
     * Classpath resource holding the PEM-encoded RSA public key that loadPublicKey reads for
     * signature checks.
     */
    private static final String PUBLIC_KEY_PATH = "/keys/license_public.pem";
    
    // Validation settings
    private static final int MIN_KEY_LENGTH = 64;
    private static final int MAX_KEY_LENGTH = 256;
    /**
     * 300,000 ms, used both as the initial delay and as the period of the heartbeat schedule.
     */
    private static final long HEARTBEAT_INTERVAL_MS = 5 * 60 * 1000; // 5 minutes
    /**
     * 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms, which still fits in an int before it is widened to
     * long. getLicenseStatus reports GRACE_PERIOD during this window before expiry.
     */
    private static final long GRACE_PERIOD_MS = 7 * 24 * 60 * 60 * 1000; // 7 days
    
    // Concurrent user limit
    private static final int MAX_CONCURRENT_USERS = 10;
    
    /**
     * One Gson instance serializes every request map and parses every response. Pretty printing
     * only adds whitespace to the JSON that is sent.
     */
    private final Gson gson;
    /**
     * Receives one entry for each validate, activate and deactivate attempt, and is the source of
     * the summary in compliance reports.
     */
    private final AuditLogger auditLogger;
    
    // Current license state
    private volatile EnterpriseLicense currentLicense;
    /**
     * These fields are written from async tasks on pool threads and read from caller threads and
     * the heartbeat thread. volatile makes each single write visible, but the group of fields is
     * not updated as one unit.
     */
    private volatile LicenseValidationResult validationResult;
    /**
     * Base that postToServer prefixes to each path, for example base + "/validate". It is read on
     * every request, so a later change takes effect on the next call.
     */
    private volatile String licenseServerUrl;
    /**
     * Set only by a successful validateLicense. Activation does not change it.
     */
    private volatile String organizationId;
    private volatile String userId;
    
    // Feature flags
    private final Map<String, Boolean> featureFlags = new ConcurrentHashMap<>();
    
    // Concurrent user tracking
    private final Set<String> activeSessions = Collections.newSetFromMap(new ConcurrentHashMap<>());
    
    // Background heartbeat
    private final ScheduledExecutorService heartbeatExecutor;
    
    // Event listeners
    private Consumer<LicenseEvent> eventListener;
    /**
     * Receives the display text of each event that passes through notifyEvent, such as "License
     * validated".
     */
    private Consumer<String> statusListener;

    private static final String DEFAULT_LICENSE_SERVER = "https://api.license.example";
    private static final String VALIDATE_ENDPOINT = "/api/license/validate";
    private static final String ACTIVATE_ENDPOINT = "/api/license/activate";
    private static final String VERIFY_ENDPOINT = "/api/license/verify";
    private static final String DEACTIVATE_ENDPOINT = "/api/license/deactivate";

    /**
     * Scheduling starts here, so every instance owns a heartbeat thread until shutdown is called.
     */
    public EnterpriseLicenseManager() {
        this.gson = new GsonBuilder().setPrettyPrinting().create();
        this.auditLogger = new AuditLogger();
        this.licenseServerUrl = LICENSE_SERVER_URL;
        
        // Start heartbeat thread
        this.heartbeatExecutor = Executors.newSingleThreadScheduledExecutor(r -> {
            // The thread is marked daemon so that a pending heartbeat does not keep the JVM alive.
            // The single named thread also keeps heartbeat runs from overlapping.
            Thread t = new Thread(r, "License-Heartbeat");
            t.setDaemon(true);
            return t;
        });
        
        // Schedule periodic heartbeat
        startHeartbeat();
        
        LOGGER.info("EnterpriseLicenseManager initialized");
    }

    public EnterpriseLicenseManager(String licenseServerUrl) {
        // Runs the default constructor first, so the heartbeat is already scheduled with the
        // default URL. The first run comes one interval later and reads the field afresh, so it
        // uses the URL set here.
        this();
        this.licenseServerUrl = licenseServerUrl;
    }

    // ==================== LICENSE VALIDATION ====================

    /**
     * Validate enterprise license key with organization details.
     * Supports: Individual, Volume, Floating, Site, Trial
     */
    public CompletableFuture<LicenseValidationResult> validateLicense(String licenseKey, 
                                                                      String organizationId,
                                                                      String userId) {
        // supplyAsync without an executor runs on the common ForkJoinPool. Every exception is
        // caught inside, so the future completes normally with an invalid result and never
        // completes exceptionally.
        return CompletableFuture.supplyAsync(() -> {
            try {
                LOGGER.info("Validating enterprise license for organization: {}", organizationId);
                
                // Basic validation
                if (licenseKey == null || licenseKey.isEmpty()) {
                    // These checks run before any network call. userId is optional and may be
                    // null.
                    return new LicenseValidationResult(false, "License key is empty");
                }
                
                if (organizationId == null || organizationId.isEmpty()) {
                    return new LicenseValidationResult(false, "Organization ID is missing");
                }
                
                // Validate against server
                LicenseValidationResult result = validateAgainstServer(licenseKey, organizationId, userId);
                
                // Shared state is replaced only on a valid result. A failed validation leaves any
                // earlier license, organization and user as they were.
                if (result.isValid()) {
                    // The license is stored before the flags are loaded, so a feature check made
                    // in between sees the new license with the old flags.
                    this.currentLicense = result.getLicense();
                    this.organizationId = organizationId;
                    this.userId = userId;
                    this.validationResult = result;
                    
                    // Load feature flags
                    loadFeatureFlags(result.getLicense());
                    
                    // Register session
                    registerSession(userId);
                    
                    LOGGER.info("✅ Enterprise license validated: {}", result.getLicense().getLicenseType());
                    notifyEvent(LicenseEvent.VALIDATED, result.getLicense());
                } else {
                    LOGGER.warn("❌ Enterprise license validation failed: {}", result.getMessage());
                    // Listeners get VALIDATION_FAILED. The license passed here is null, and
                    // notifyEvent does not use it anyway.
                    notifyEvent(LicenseEvent.VALIDATION_FAILED, null);
                }
                
                // Audit log
                auditLogger.log(AuditLogger.AuditCategory.LICENSE, "license_validation",
                               userId != null ? userId : "SYSTEM",
                               Map.of(
                                   "organizationId", organizationId != null ? organizationId : "unknown",
                                   "result", result.isValid() ? "valid" : "invalid",
                                   "licenseType", result.isValid() && result.getLicense() != null ? 
                                       result.getLicense().getLicenseType().name() : "unknown"
                               ));
                
                return result;
                
            } catch (Exception e) {
                LOGGER.error("License validation failed", e);
                // The exception message becomes the result message, for example "Validation error:
                // " followed by the cause text.
                return new LicenseValidationResult(false, "Validation error: " + e.getMessage());
            }
        });
    }

    /**
     * Activate a license key.
     */
    public CompletableFuture<LicenseActivationResult> activateLicense(String licenseKey, String activationCode) {
        return CompletableFuture.supplyAsync(() -> {
            try {
                LOGGER.info("Activating enterprise license");
                
                // Generate machine fingerprint
                String fingerprint = generateMachineFingerprint();
                
                // Activate against server
                LicenseActivationResult result = activateAgainstServer(licenseKey, activationCode, fingerprint);
                
                // On success only the license and its flags are replaced. organizationId, userId
                // and the session set keep the values from the last validation.
                if (result.isSuccess()) {
                    this.currentLicense = result.getLicense();
                    loadFeatureFlags(result.getLicense());
                    LOGGER.info("✅ License activated successfully");
                    notifyEvent(LicenseEvent.ACTIVATED, result.getLicense());
                }
                
                // Audit log
                auditLogger.log(AuditLogger.AuditCategory.LICENSE, "license_activation",
                               "SYSTEM",
                               Map.of(
                                   "success", result.isSuccess(),
                                   "licenseType", result.isSuccess() && result.getLicense() != null ? 
                                       result.getLicense().getLicenseType().name() : "unknown"
                               ));
                
                return result;
                
            } catch (Exception e) {
                LOGGER.error("License activation failed", e);
                return new LicenseActivationResult(false, "Activation error: " + e.getMessage());
            }
        });
    }

    /**
     * Deactivate a license (release seat).
     */
    public CompletableFuture<Boolean> deactivateLicense() {
        // Returns true only when the server confirms the release. Every other path, including
        // exceptions, completes with false.
        return CompletableFuture.supplyAsync(() -> {
            try {
                // With no license held, no request is sent and the result is false.
                if (currentLicense == null) {
                    LOGGER.warn("No active license to deactivate");
                    return false;
                }
                
                // The key and user are copied into locals so that the request, the session removal
                // and the audit entry all use the same values even if the fields change meanwhile.
                String licenseKey = currentLicense.getLicenseKey();
                String userId = this.userId;
                
                boolean success = deactivateOnServer(licenseKey, userId);
                
                // Local state is cleared only after the server confirms. If the server refuses or
                // fails, the license, flags and session stay in place.
                if (success) {
                    this.currentLicense = null;
                    this.validationResult = null;
                    this.featureFlags.clear();
                    // Removes the session registered under the user captured above, not a user set
                    // later.
                    unregisterSession(userId);
                    
                    LOGGER.info("✅ License deactivated");
                    notifyEvent(LicenseEvent.DEACTIVATED, null);
                }
                
                // Audit log
                auditLogger.log(AuditLogger.AuditCategory.LICENSE, "license_deactivation",
                               userId != null ? userId : "SYSTEM",
                               Map.of(
                                   "success", success,
                                   "licenseKey", licenseKey != null ? 
                                       licenseKey.substring(0, Math.min(8, licenseKey.length())) + "***" : "unknown"
                               ));
                
                // The audit entry is written whether or not the release succeeded. It records only
                // the first eight characters of the key followed by "***": "ABCDEFGHIJ" is logged
                // as "ABCDEFGH***", and a three-character key "ABC" as "ABC***".
                return success;
                
            } catch (Exception e) {
                LOGGER.error("License deactivation failed", e);
                return false;
            }
        });
    }

    // ==================== FEATURE GATES ====================

    /**
     * Check if a feature is enabled for the current license.
     */
    public boolean isFeatureEnabled(String feature) {
        // Without a license every feature reports false, even one forced on with enableFeature.
        if (currentLicense == null) {
            return false;
        }
        
        // Check feature flags first
        Boolean flag = featureFlags.get(feature);
        // An explicit flag overrides the license's feature list. If "sso" is listed but its flag
        // is false, the answer is false. If "sso" is not listed but its flag is true, the answer
        // is true.
        if (flag != null) {
            return flag;
        }
        
        // Check license features
        return currentLicense.getFeatures() != null && 
               currentLicense.getFeatures().contains(feature);
    }

    /**
     * Get all enabled features for the current license.
     */
    public List<String> getEnabledFeatures() {
        // Walks only the license's feature list, so a feature turned on only through a flag is not
        // included, while a listed feature whose flag is false is left out. With features ["sso",
        // "rest_api"] and rest_api flagged false, the result is ["sso"].
        List<String> enabled = new ArrayList<>();
        if (currentLicense == null || currentLicense.getFeatures() == null) {
            return enabled;
        }
        
        for (String feature : currentLicense.getFeatures()) {
            if (isFeatureEnabled(feature)) {
                enabled.add(feature);
            }
        }
        
        return enabled;
    }

    // Server URL from the system property, falling back to the default server
    private String getLicenseServerUrl() {
        String url = System.getProperty("audiomanager.license.server");
        return url != null ? url : DEFAULT_LICENSE_SERVER;
    }

    // Feature constants
    public static final String FEATURE_BATCH_PROCESSING = "batch_processing";
    /**
     * These keys are matched exactly, case included, against both the license's feature list and
     * the flag map.
     */
    public static final String FEATURE_GPU_ACCELERATION = "gpu_acceleration";
    public static final String FEATURE_REST_API = "rest_api";
    public static final String FEATURE_TRANSLATION = "translation";
    public static final String FEATURE_DIARIZATION = "diarization";
    public static final String FEATURE_CLOUD_SYNC = "cloud_sync";
    public static final String FEATURE_TEAM_COLLABORATION = "team_collaboration";
    public static final String FEATURE_AUDIT_LOGGING = "audit_logging";
    public static final String FEATURE_SSO = "sso";
    public static final String FEATURE_PRIORITY_SUPPORT = "priority_support";
    public static final String FEATURE_ADVANCED_ANALYTICS = "advanced_analytics";
    public static final String FEATURE_CUSTOM_MODELS = "custom_models";
    public static final String FEATURE_WATERMARKING = "watermarking";
    public static final String FEATURE_BRANDING = "branding";

    // ==================== LICENSE STATE ====================

    public EnterpriseLicense getCurrentLicense() {
        return currentLicense;
    }

    public LicenseValidationResult getValidationResult() {
        return validationResult;
    }

    /**
     * The checks run in a fixed order and the first match wins: INACTIVE, EXPIRED, GRACE_PERIOD,
     * TRIAL, SUSPENDED, then ACTIVE. A suspended trial therefore reports TRIAL, and REVOKED is
     * never returned here.
     */
    public LicenseStatus getLicenseStatus() {
        if (currentLicense == null) {
            return LicenseStatus.INACTIVE;
        }
        
        // Check expiration
        if (currentLicense.getExpiresAt() > 0 && 
            System.currentTimeMillis() > currentLicense.getExpiresAt()) {
            // An expiresAt of 0 or less means the license never expires, so neither this check nor
            // the grace-period check applies.
            return LicenseStatus.EXPIRED;
        }
        
        // Check grace period
        if (currentLicense.getExpiresAt() > 0 && 
            System.currentTimeMillis() > currentLicense.getExpiresAt() - GRACE_PERIOD_MS) {
            // With expiry 3 days away, now is past expiresAt minus 7 days, so the status is
            // GRACE_PERIOD. With expiry 10 days away the check fails and the remaining checks
            // decide.
            return LicenseStatus.GRACE_PERIOD;
        }
        
        // Check if trial
        if (currentLicense.getLicenseType() == LicenseType.TRIAL) {
            // A trial within its last 7 days has already returned GRACE_PERIOD above, so TRIAL is
            // reported only while more than 7 days remain or when there is no expiry.
            return LicenseStatus.TRIAL;
        }
        
        // Check if suspended
        if (currentLicense.isSuspended()) {
            // Reached only when the license is not expired, not in its grace period and not a
            // trial.
            return LicenseStatus.SUSPENDED;
        }
        
        return LicenseStatus.ACTIVE;
    }

    public String getLicenseSummary() {
        if (currentLicense == null) {
            return "No active license";
        }
        
        StringBuilder sb = new StringBuilder();
        // Requires licenseType to be set on the license. A null type would fail at getDisplayName.
        sb.append("License Type: ").append(currentLicense.getLicenseType().getDisplayName()).append("\n");
        sb.append("Organization: ").append(currentLicense.getOrganizationName()).append("\n");
        sb.append("Status: ").append(getLicenseStatus().getDisplayName()).append("\n");
        
        if (currentLicense.getExpiresAt() > 0) {
            // The expiry is rendered in the JVM's default time zone as year-month-day and
            // hour:minute.
            String expiry = LocalDateTime.ofInstant(
                Instant.ofEpochMilli(currentLicense.getExpiresAt()), ZoneId.systemDefault())
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
            sb.append("Expires: ").append(expiry).append("\n");
        }
        
        // The seat numbers come from the license as the server sent it, not from the local
        // activeSessions count.
        sb.append("Seats: ").append(currentLicense.getSeatsUsed())
          .append("/").append(currentLicense.getSeatsTotal()).append("\n");
        // Uses getEnabledFeatures, so flags that override the feature list change what is shown
        // here.
        sb.append("Features: ").append(String.join(", ", getEnabledFeatures())).append("\n");
        
        return sb.toString();
    }

    // ==================== CONCURRENT USERS ====================

    private boolean registerSession(String userId) {
        // A null user is never tracked, and the call reports false.
        if (userId == null) {
            return false;
        }
        
        // Check seat limit
        if (currentLicense != null && currentLicense.getSeatsTotal() > 0) {
            // The cap is checked before the add. A seatsTotal of 0 or less means no cap. With
            // seatsTotal 2 and sessions {a, b}, registering c returns false, and so does
            // re-registering a. With room left, adding an existing id leaves the size unchanged.
            if (activeSessions.size() >= currentLicense.getSeatsTotal()) {
                LOGGER.warn("Concurrent user limit reached: {}/{}", 
                           activeSessions.size(), currentLicense.getSeatsTotal());
                return false;
            }
        }
        
        activeSessions.add(userId);
        LOGGER.debug("Session registered: {}", userId);
        return true;
    }

    private void unregisterSession(String userId) {
        if (userId != null) {
            activeSessions.remove(userId);
            LOGGER.debug("Session unregistered: {}", userId);
        }
    }

    public Set<String> getActiveSessions() {
        // Returns a copy, so callers can iterate it or change it without touching the live
        // concurrent set.
        return new HashSet<>(activeSessions);
    }

    // ==================== HEARTBEAT ====================

    private void startHeartbeat() {
        // The first run comes one interval after construction and later runs follow at a fixed
        // rate. If a run takes longer than the interval, the next one starts late rather than
        // overlapping.
        heartbeatExecutor.scheduleAtFixedRate(this::sendHeartbeat, 
                                             HEARTBEAT_INTERVAL_MS, 
                                             HEARTBEAT_INTERVAL_MS, 
                                             TimeUnit.MILLISECONDS);
    }

    private void sendHeartbeat() {
        // With no license there is nothing to check and no request is sent.
        if (currentLicense == null) {
            return;
        }
        
        // Everything is caught here because an exception that escaped a scheduleAtFixedRate task
        // would stop all later runs.
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("licenseKey", currentLicense.getLicenseKey());
            request.put("userId", userId);
            request.put("machineId", generateMachineFingerprint());
            // Reports the number of sessions tracked locally, not the server's seat count.
            request.put("activeSessions", activeSessions.size());
            request.put("timestamp", System.currentTimeMillis());
            
            String json = gson.toJson(request);
            String response = postToServer("/heartbeat", json);
            
            // A reply without a "valid" field parses to the primitive default false, so an empty
            // JSON object counts as invalid and drops the license.
            HeartbeatResponse heartbeat = gson.fromJson(response, HeartbeatResponse.class);
            // A null parse result leaves the license untouched.
            if (heartbeat != null && !heartbeat.isValid()) {
                LOGGER.warn("Heartbeat failed - license may be invalid");
                // The listener is called directly rather than through notifyEvent, so
                // statusListener is not told about INVALIDATED.
                if (eventListener != null) {
                    eventListener.accept(LicenseEvent.INVALIDATED);
                }
                // Only the license reference is cleared. Feature flags, sessions, organization and
                // user are kept.
                currentLicense = null;
            }
            
        } catch (Exception e) {
            // Network and parse failures are logged only at debug level and keep the current
            // license. The next run tries again.
            LOGGER.debug("Heartbeat failed: {}", e.getMessage());
        }
    }

    // ==================== COMPLIANCE ====================

    /**
     * Generate compliance report for auditing.
     */
    public ComplianceReport generateComplianceReport() {
        // Built from the state at the time of the call. With no license, only generatedAt,
        // organizationId and the audit summary are filled in, and status stays null, so
        // isCompliant returns false.
        ComplianceReport report = new ComplianceReport();
        report.generatedAt = System.currentTimeMillis();
        report.organizationId = this.organizationId;
        report.licenseType = currentLicense != null ? currentLicense.getLicenseType() : null;
        
        if (currentLicense != null) {
            report.seatsTotal = currentLicense.getSeatsTotal();
            report.seatsUsed = currentLicense.getSeatsUsed();
            // Derived locally: 10 total with 7 used gives 3. It goes negative if the server
            // reports more seats used than total.
            report.seatsAvailable = currentLicense.getSeatsTotal() - currentLicense.getSeatsUsed();
            report.expiresAt = currentLicense.getExpiresAt();
            // Copies the features list so the report does not change if the license's list is
            // modified later.
            report.features = new ArrayList<>(currentLicense.getFeatures());
            report.status = getLicenseStatus();
            // Snapshot of the locally tracked session ids at report time.
            report.activeSessions = new ArrayList<>(activeSessions);
            report.lastValidated = currentLicense.getLastValidated();
        }
        
        // Get audit summary
        AuditLogger.AuditSummary summary = auditLogger.getSummary();
        // The audit summary is flattened into a plain map of counts so the report needs no
        // AuditLogger types.
        Map<String, Object> summaryMap = new HashMap<>();
        summaryMap.put("totalEntries", summary.totalEntries);
        summaryMap.put("last24Hours", summary.last24Hours);
        // Convert Map<AuditCategory, Long> to Map<String, Long>
        Map<String, Long> byCategoryMap = new HashMap<>();
        for (Map.Entry<AuditLogger.AuditCategory, Long> entry : summary.byCategory.entrySet()) {
            // Category enum keys are stored by their constant names, for example "LICENSE", so the
            // map has only string keys.
            byCategoryMap.put(entry.getKey().name(), entry.getValue());
        }
        summaryMap.put("byCategory", byCategoryMap);
        report.auditSummary = summaryMap;
        
        return report;
    }

    // ==================== EVENT LISTENERS ====================

    public void setEventListener(Consumer<LicenseEvent> listener) {
        // Holds a single listener. A new call replaces the previous one, and null removes it.
        this.eventListener = listener;
    }

    public void setStatusListener(Consumer<String> listener) {
        this.statusListener = listener;
    }

    // ==================== AUDIT LOGGER ====================

    public AuditLogger getAuditLogger() {
        return auditLogger;
    }

    // ==================== ORGANIZATION ====================

    public String getOrganizationId() {
        return organizationId;
    }

    public String getUserId() {
        return userId;
    }

    // ==================== CLEANUP ====================

    public void shutdown() {
        LOGGER.info("Shutting down EnterpriseLicenseManager");
        // Stops new heartbeat runs, waits up to 5 seconds for a running one to finish, then
        // interrupts it through shutdownNow.
        heartbeatExecutor.shutdown();
        try {
            if (!heartbeatExecutor.awaitTermination(5, TimeUnit.SECONDS)) {
                heartbeatExecutor.shutdownNow();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers further up still see that the thread was
            // interrupted.
            Thread.currentThread().interrupt();
        }
        
        // Deactivate license if active
        if (currentLicense != null) {
            // The returned future is not waited on. Deactivation runs on the common pool and may
            // still be in progress when shutdown returns.
            deactivateLicense();
        }
    }

    // ==================== PRIVATE HELPERS ====================

    private LicenseValidationResult validateAgainstServer(String licenseKey, 
                                                          String organizationId, 
                                                          String userId) {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("licenseKey", licenseKey);
            request.put("organizationId", organizationId);
            request.put("userId", userId);
            // The fingerprint is recomputed on each request rather than cached.
            request.put("machineId", generateMachineFingerprint());
            request.put("version", "4.0.3");
            request.put("timestamp", System.currentTimeMillis());
            
            String json = gson.toJson(request);
            String response = postToServer("/validate", json);
            
            // A result the server marks invalid is returned as parsed, with the server's message
            // and no signature check.
            LicenseValidationResult result = gson.fromJson(response, LicenseValidationResult.class);
            
            // Verify signature
            if (result.isValid()) {
                // A claim of validity that has no signature or no license is turned into a
                // failure.
                if (result.getSignature() == null || result.getLicense() == null) {
                    return new LicenseValidationResult(false, "Missing license signature");
                }
                // The signed text is EnterpriseLicense.toString(), which holds the type,
                // organization name, seats used/total and expiry. It must match, character for
                // character, what the server signed, so changing that format makes every signature
                // fail.
                boolean signatureValid = verifySignature(result.getLicense().toString(), result.getSignature());
                if (!signatureValid) {
                    return new LicenseValidationResult(false, "Invalid license signature");
                }
            }
            
            return result;
            
        } catch (Exception e) {
            LOGGER.error("License server validation failed", e);
            // Parse and transport failures, including HTTP errors raised by postToServer, end up
            // here as an invalid result.
            return new LicenseValidationResult(false, "Server error: " + e.getMessage());
        }
    }

    private LicenseActivationResult activateAgainstServer(String licenseKey, 
                                                          String activationCode, 
                                                          String fingerprint) {
        try {
            // The activation request carries the caller's fingerprint and version but no timestamp
            // or user.
            Map<String, Object> request = new HashMap<>();
            request.put("licenseKey", licenseKey);
            request.put("activationCode", activationCode);
            request.put("fingerprint", fingerprint);
            request.put("version", "4.0.3");
            
            String json = gson.toJson(request);
            String response = postToServer("/activate", json);
            
            // The parsed response is returned as it is. Its success flag decides whether the
            // caller stores the license.
            return gson.fromJson(response, LicenseActivationResult.class);
            
        } catch (Exception e) {
            LOGGER.error("License activation failed", e);
            return new LicenseActivationResult(false, "Activation error: " + e.getMessage());
        }
    }

    private boolean deactivateOnServer(String licenseKey, String userId) {
        try {
            Map<String, Object> request = new HashMap<>();
            request.put("licenseKey", licenseKey);
            request.put("userId", userId);
            
            String json = gson.toJson(request);
            String response = postToServer("/deactivate", json);
            
            Map<?, ?> result = gson.fromJson(response, Map.class);
            // Succeeds only when the JSON "success" value is the boolean true. A string "true", a
            // missing field or an empty reply all count as failure.
            return result != null && Boolean.TRUE.equals(result.get("success"));
            
        } catch (Exception e) {
            LOGGER.error("License deactivation failed", e);
            return false;
        }
    }

    private String postToServer(String path, String body) throws IOException {
        // The base URL and path are joined as plain text, so a base ending in "/" produces a
        // double slash.
        URL url = new URL(licenseServerUrl + path);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        conn.setRequestProperty("User-Agent", "AudioManager/4.0.3");
        conn.setDoOutput(true);
        // Waits at most 15 s to connect and 30 s between reads. A timeout throws, and the caller
        // turns that into a failure result.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);

        // The body is written and the stream closed before getResponseCode, which is what sends
        // the request and reads the status.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(body.getBytes(StandardCharsets.UTF_8));
            os.flush();
        }

        int responseCode = conn.getResponseCode();
        // Only 2xx statuses are read as success. Redirects and errors go to the exception branch.
        if (responseCode >= 200 && responseCode < 300) {
            try (InputStream is = conn.getInputStream();
                 BufferedReader reader = new BufferedReader(
                         new InputStreamReader(is, StandardCharsets.UTF_8))) {
                StringBuilder response = new StringBuilder();
                String line;
                // readLine drops line endings, so multi-line JSON is joined into one line. This is
                // harmless because newlines are only whitespace in JSON.
                while ((line = reader.readLine()) != null) {
                    response.append(line);
                }
                return response.toString();
            }
        } else {
            // A 500 reply, for example, becomes "HTTP 500: Internal Server Error". Every caller
            // catches this exception and returns a failure result.
            throw new IOException("HTTP " + responseCode + ": " + conn.getResponseMessage());
        }
    }

    /**
     * Any failure, such as a missing key resource, malformed Base64 or a wrong algorithm, is
     * reported as false, the same as a signature that does not match.
     */
    private boolean verifySignature(String data, String signature) {
        try {
            PublicKey publicKey = loadPublicKey();
            Signature sig = Signature.getInstance("SHA256withRSA");
            sig.initVerify(publicKey);
            sig.update(data.getBytes(StandardCharsets.UTF_8));
            // Uses the standard Base64 alphabet. URL-safe input throws, and that makes the check
            // fail.
            byte[] signatureBytes = Base64.getDecoder().decode(signature);
            return sig.verify(signatureBytes);
        } catch (Exception e) {
            LOGGER.warn("Signature verification failed", e);
            return false;
        }
    }

    /**
     * The key is read from the classpath again on every verification and is not cached.
     */
    private PublicKey loadPublicKey() throws Exception {
        try (InputStream in = getClass().getResourceAsStream(PUBLIC_KEY_PATH)) {
            if (in == null) {
                throw new IOException("Public key not found: " + PUBLIC_KEY_PATH);
            }
            // Removing the PEM header and footer lines and all whitespace leaves the Base64 of the
            // DER-encoded X.509 public key.
            String keyPEM = new String(in.readAllBytes(), StandardCharsets.UTF_8)
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
            byte[] keyBytes = Base64.getDecoder().decode(keyPEM);
            X509EncodedKeySpec spec = new X509EncodedKeySpec(keyBytes);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            return keyFactory.generatePublic(spec);
        }
    }

    /**
     * Joins the OS name, architecture, version, user name, both host name variables and the CPU
     * count with no separators. A missing value is appended as the text "null". The SHA-256 digest
     * is 32 bytes, which Base64 encodes to 44 characters, and it stays the same across calls while
     * these inputs are unchanged.
     */
    private String generateMachineFingerprint() {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(System.getProperty("os.name"));
            sb.append(System.getProperty("os.arch"));
            sb.append(System.getProperty("os.version"));
            sb.append(System.getProperty("user.name"));
            sb.append(System.getenv("COMPUTERNAME"));
            sb.append(System.getenv("HOSTNAME"));
            sb.append(Runtime.getRuntime().availableProcessors());
            
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest(sb.toString().getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(hash);
        } catch (Exception e) {
            LOGGER.warn("Failed to generate machine fingerprint", e);
            // The fallback is a new random UUID on every call, so requests made after such a
            // failure carry different machine ids.
            return UUID.randomUUID().toString();
        }
    }

    private void loadFeatureFlags(EnterpriseLicense license) {
        // The map is cleared first so that flags from a previous license never carry over. A
        // license with no flags leaves the map empty.
        featureFlags.clear();
        
        if (license == null || license.getFeatureFlags() == null) {
            return;
        }
        
        // ConcurrentHashMap rejects null keys and values, so a null entry from the server throws
        // here, inside the caller's try block.
        featureFlags.putAll(license.getFeatureFlags());
    }

    /**
     * Local overrides last until the next loadFeatureFlags or a successful deactivation clears the
     * map, and they take effect only while a license is held.
     */
    public void enableFeature(String feature) {
        featureFlags.put(feature, true);
    }

    public void disableFeature(String feature) {
        featureFlags.put(feature, false);
    }

    /**
     * Each listener is called in its own try, so an exception in one is logged and the other is
     * still called. Both run on the thread of the async task that raised the event.
     */
    private void notifyEvent(LicenseEvent event, EnterpriseLicense license) {
        if (eventListener != null) {
            try {
                eventListener.accept(event);
            } catch (Exception e) {
                LOGGER.warn("Event listener error", e);
            }
        }
        
        if (statusListener != null) {
            try {
                statusListener.accept(event.getDisplayName());
            } catch (Exception e) {
                LOGGER.warn("Status listener error", e);
            }
        }
    }

    // ==================== ENUMS ====================

    public enum LicenseType {
        /**
         * Gson maps JSON strings to these constants by name, for example "SITE". displayName is
         * used only for display.
         */
        INDIVIDUAL("Individual"),
        VOLUME("Volume"),
        FLOATING("Floating"),
        SITE("Site"),
        TRIAL("Trial"),
        EDUCATION("Education"),
        NONPROFIT("Nonprofit"),
        ENTERPRISE("Enterprise");

        private final String displayName;
        LicenseType(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
    }

    /**
     * The display strings are used in getLicenseSummary. getLicenseStatus produces every value
     * except REVOKED.
     */
    public enum LicenseStatus {
        ACTIVE("✅ Active"),
        INACTIVE("⭕ Inactive"),
        EXPIRED("❌ Expired"),
        GRACE_PERIOD("⏳ Grace Period"),
        TRIAL("🧪 Trial"),
        SUSPENDED("⛔ Suspended"),
        REVOKED("🚫 Revoked");

        private final String displayName;
        LicenseStatus(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
    }

    /**
     * Events are passed to eventListener, and their display names to statusListener.
     */
    public enum LicenseEvent {
        VALIDATED("License validated"),
        VALIDATION_FAILED("Validation failed"),
        ACTIVATED("License activated"),
        DEACTIVATED("License deactivated"),
        EXPIRING_SOON("License expiring soon"),
        EXPIRED("License expired"),
        INVALIDATED("License invalidated"),
        SUSPENDED("License suspended");

        private final String displayName;
        LicenseEvent(String displayName) { this.displayName = displayName; }
        public String getDisplayName() { return displayName; }
    }

    // ==================== DATA CLASSES ====================

    public static class EnterpriseLicense {
        /**
         * The field names are the JSON keys Gson reads from server responses and writes in
         * requests.
         */
        private String licenseKey;
        private LicenseType licenseType;
        private String organizationId;
        private String organizationName;
        private String userId;
        private String userName;
        private String userEmail;
        /**
         * seatsTotal sets the cap on local sessions in registerSession. A value of 0 or less means
         * no cap.
         */
        private int seatsTotal;
        private int seatsUsed;
        private long issuedAt;
        /**
         * Expiry in epoch milliseconds. A value of 0 or less is treated as no expiry by the status
         * and summary code.
         */
        private long expiresAt;
        private boolean suspended;
        /**
         * Taken from the server as it is and copied into compliance reports.
         */
        private long lastValidated;
        private List<String> features;
        /**
         * Copied into the manager's own flag map by loadFeatureFlags. isFeatureEnabled reads that
         * copy, not this map.
         */
        private Map<String, Boolean> featureFlags;
        private Map<String, Object> metadata;
        
        // Getters and setters
        public String getLicenseKey() { return licenseKey; }
        public void setLicenseKey(String licenseKey) { this.licenseKey = licenseKey; }
        public LicenseType getLicenseType() { return licenseType; }
        public void setLicenseType(LicenseType licenseType) { this.licenseType = licenseType; }
        public String getOrganizationId() { return organizationId; }
        public void setOrganizationId(String organizationId) { this.organizationId = organizationId; }
        public String getOrganizationName() { return organizationName; }
        public void setOrganizationName(String organizationName) { this.organizationName = organizationName; }
        public String getUserId() { return userId; }
        public void setUserId(String userId) { this.userId = userId; }
        public String getUserName() { return userName; }
        public void setUserName(String userName) { this.userName = userName; }
        public String getUserEmail() { return userEmail; }
        public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
        public int getSeatsTotal() { return seatsTotal; }
        public void setSeatsTotal(int seatsTotal) { this.seatsTotal = seatsTotal; }
        public int getSeatsUsed() { return seatsUsed; }
        public void setSeatsUsed(int seatsUsed) { this.seatsUsed = seatsUsed; }
        public long getIssuedAt() { return issuedAt; }
        public void setIssuedAt(long issuedAt) { this.issuedAt = issuedAt; }
        public long getExpiresAt() { return expiresAt; }
        public void setExpiresAt(long expiresAt) { this.expiresAt = expiresAt; }
        public boolean isSuspended() { return suspended; }
        public void setSuspended(boolean suspended) { this.suspended = suspended; }
        public long getLastValidated() { return lastValidated; }
        public void setLastValidated(long lastValidated) { this.lastValidated = lastValidated; }
        public List<String> getFeatures() { return features; }
        public void setFeatures(List<String> features) { this.features = features; }
        public Map<String, Boolean> getFeatureFlags() { return featureFlags; }
        public void setFeatureFlags(Map<String, Boolean> featureFlags) { this.featureFlags = featureFlags; }
        public Map<String, Object> getMetadata() { return metadata; }
        public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
        
        @Override
        public String toString() {
            // This exact text is the data checked against the server's signature in
            // validateAgainstServer, so its fields, order and format have to stay stable.
            return String.format("EnterpriseLicense{type=%s, org=%s, seats=%d/%d, expires=%d}",
                                licenseType, organizationName, seatsUsed, seatsTotal, expiresAt);
        }
    }

    /**
     * The no-arg constructor lets Gson build this from validate responses. Failures created
     * locally go through the two-argument constructor.
     */
    public static class LicenseValidationResult {
        private boolean valid;
        private String message;
        private EnterpriseLicense license;
        private String signature;
        
        public LicenseValidationResult() {}
        
        /**
         * Local failure results carry only the flag and message. license and signature stay null.
         */
        public LicenseValidationResult(boolean valid, String message) {
            this.valid = valid;
            this.message = message;
        }
        
        public boolean isValid() { return valid; }
        public void setValid(boolean valid) { this.valid = valid; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public EnterpriseLicense getLicense() { return license; }
        public void setLicense(EnterpriseLicense license) { this.license = license; }
        public String getSignature() { return signature; }
        public void setSignature(String signature) { this.signature = signature; }
    }

    /**
     * Parsed from activate responses or created locally on error. license is set only by parsing.
     */
    public static class LicenseActivationResult {
        private boolean success;
        private String message;
        private EnterpriseLicense license;
        
        public LicenseActivationResult() {}
        
        public LicenseActivationResult(boolean success, String message) {
            this.success = success;
            this.message = message;
        }
        
        public boolean isSuccess() { return success; }
        public void setSuccess(boolean success) { this.success = success; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public EnterpriseLicense getLicense() { return license; }
        public void setLicense(EnterpriseLicense license) { this.license = license; }
    }

    /**
     * Only the valid flag is read by sendHeartbeat. The other fields are parsed but not used.
     */
    private static class HeartbeatResponse {
        private boolean valid;
        private String message;
        private EnterpriseLicense license;
        
        public boolean isValid() { return valid; }
        public void setValid(boolean valid) { this.valid = valid; }
        public String getMessage() { return message; }
        public void setMessage(String message) { this.message = message; }
        public EnterpriseLicense getLicense() { return license; }
        public void setLicense(EnterpriseLicense license) { this.license = license; }
    }

    /**
     * The public fields are filled directly by generateComplianceReport, and outside code can read
     * them or serialize them as they are.
     */
    public static class ComplianceReport {
        public long generatedAt;
        public String organizationId;
        public LicenseType licenseType;
        public int seatsTotal;
        public int seatsUsed;
        public int seatsAvailable;
        public long expiresAt;
        public List<String> features;
        public LicenseStatus status;
        public List<String> activeSessions;
        public long lastValidated;
        public Map<String, Object> auditSummary;
        
        public boolean isCompliant() {
            // Only ACTIVE and GRACE_PERIOD count as compliant. TRIAL, EXPIRED, SUSPENDED and a
            // null status, as in a report made with no license, all give false.
            return status == LicenseStatus.ACTIVE || status == LicenseStatus.GRACE_PERIOD;
        }
        
        @Override
        public String toString() {
            return String.format("ComplianceReport{org=%s, status=%s, seats=%d/%d, compliant=%s}",
                                organizationId, status, seatsUsed, seatsTotal, isCompliant());
        }
    }
}
