/*
 * Records each audit call as an entry in a copy-on-write list and repeats it to the SLF4J log at
 * info level. getSummary walks the list and counts every entry, the entries newer than one day,
 * and the entries in each category.
 */
package audiomanager.enterprise;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the audit trail of licence actions in memory and writes each entry to the log.
 */
public class AuditLogger {

    private static final Logger LOGGER = LoggerFactory.getLogger(AuditLogger.class);

    /**
     * 86,400,000 ms, the span that getSummary treats as the last 24 hours.
     */
    private static final long DAY_MS = 24 * 60 * 60 * 1000L;

    public enum AuditCategory {
        LICENSE
    }

    /**
     * Holds the details map it is given as a reference; the map is not copied.
     */
    private record AuditEntry(long timestamp, AuditCategory category, String action,
                              String userId, Map<String, Object> details) { }

    /**
     * Copy-on-write lets log and getSummary be called from different threads; getSummary iterates
     * over a snapshot taken when the loop starts.
     */
    private final List<AuditEntry> entries = new CopyOnWriteArrayList<>();

    public void log(AuditCategory category, String action, String userId, Map<String, Object> details) {
        entries.add(new AuditEntry(System.currentTimeMillis(), category, action, userId, details));
        LOGGER.info("AUDIT [{}] {} by {}: {}", category, action, userId, details);
    }

    public AuditSummary getSummary() {
        AuditSummary summary = new AuditSummary();
        // Cut-off for the recent count: an entry logged one hour ago has a timestamp above now
        // minus DAY_MS and is counted, while one logged 25 hours ago is not.
        long since = System.currentTimeMillis() - DAY_MS;
        for (AuditEntry entry : entries) {
            summary.totalEntries++;
            if (entry.timestamp() >= since) {
                summary.last24Hours++;
            }
            // merge puts 1 for a category's first entry and adds 1 for each later one.
            summary.byCategory.merge(entry.category(), 1L, Long::sum);
        }
        return summary;
    }

    /** Counts of the audit entries kept so far. */
    public static class AuditSummary {
        public long totalEntries;
        public long last24Hours;
        /**
         * The EnumMap keeps keys in enum order, and only categories that have entries appear in
         * it.
         */
        public Map<AuditCategory, Long> byCategory = new EnumMap<>(AuditCategory.class);
    }
}
