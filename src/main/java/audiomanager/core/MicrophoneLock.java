package audiomanager.core;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Process-wide guard that guarantees only one subsystem can hold the
 * physical microphone at a time, giving all subsystems a single shared
 * source of truth.
 *
 * <p>The lock is intentionally simple: re-acquisition by the current owner
 * succeeds but is not counted, so a single release frees it. Usage pattern:</p>
 * <pre>
 *   if (MicrophoneLock.getInstance().tryAcquire("live", "Live Mode recording")) {
 *       try {
 *           // open mic, record, etc.
 *       } finally {
 *           MicrophoneLock.getInstance().release("live");
 *       }
 *   } else {
 *       // another subsystem is using it — show a warning to the user
 *   }
 * </pre>
 */
public final class MicrophoneLock {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrophoneLock.class);

    /** Singleton — shared across the entire JVM. */
    private static final MicrophoneLock INSTANCE = new MicrophoneLock();

    /** Identifier of whoever currently holds the microphone, or {@code null}. */
    private String owner = null;
    /** Human-readable description of what's using the microphone right now. */
    private String heldReason = null;
    /** Timestamp (ms) at which the current lock was acquired. */
    private long acquiredAtMs = 0L;

    private MicrophoneLock() { }

    /**
     * All state is read and written only inside synchronized methods on this single instance.
     */
    public static MicrophoneLock getInstance() {
        return INSTANCE;
    }

    /**
     * Attempts to acquire the microphone for the given {@code ownerId}.
     *
     * @param ownerId   short stable identifier of the subsystem (e.g.
     *                  {@code "live"}). Whoever has the lock must pass the
     *                  same identifier to {@link #release(String)}.
     * @param reason    human-readable label used in logs; falls back to
     *                  {@code ownerId} when null or blank.
     * @return {@code true} if the lock was granted; {@code false} if another
     *         subsystem currently holds it or {@code ownerId} is blank.
     */
    public synchronized boolean tryAcquire(String ownerId, String reason) {
        // Blank ids are refused so that a null owner always means the lock is free.
        if (ownerId == null || ownerId.isBlank()) {
            LOGGER.warn("MicrophoneLock.tryAcquire called with blank ownerId");
            return false;
        }
        if (owner == null) {
            owner = ownerId;
            // Falls back to ownerId, so heldReason is never null while the lock is held.
            heldReason = reason != null && !reason.isBlank() ? reason : ownerId;
            acquiredAtMs = System.currentTimeMillis();
            LOGGER.info("🎙️ Microphone acquired by: {} ({})", ownerId, heldReason);
            return true;
        }
        // Not counted and leaves reason and timestamp unchanged. With nested acquire/release pairs
        // by one owner, the first release frees the lock. Ownership is by string, not by thread,
        // so two threads passing the same id share it.
        if (owner.equals(ownerId)) {
            // Re-acquisition by the same owner is allowed but is a no-op.
            LOGGER.debug("Microphone re-acquired by same owner: {}", ownerId);
            return true;
        }
        LOGGER.info("Microphone acquisition refused for: {} — currently held by: {} ({})",
                ownerId, owner, heldReason);
        return false;
    }

    /**
     * Releases the lock if it is held by {@code ownerId}. Releasing a free
     * lock, or a lock held by someone else, is a no-op.
     *
     * @param ownerId the identifier that originally acquired the lock.
     */
    public synchronized void release(String ownerId) {
        if (ownerId == null) return;
        if (owner == null) {
            LOGGER.debug("Microphone release by: {} — already free", ownerId);
            return;
        }
        // Ids are compared exactly and case-sensitively; a mismatched release leaves the lock held
        // and logs only at debug level.
        if (!owner.equals(ownerId)) {
            LOGGER.debug("Microphone release ignored: {} attempted release, but current owner is: {}",
                    ownerId, owner);
            return;
        }
        // Wall-clock time, so the reported duration can be off or negative if the system clock is
        // adjusted while the lock is held.
        long heldMs = System.currentTimeMillis() - acquiredAtMs;
        LOGGER.info("🎙️ Microphone released by: {} (was held for {} ms, reason: {})",
                ownerId, heldMs, heldReason);
        // All three fields are reset together, so getHeldReason and getHeldDurationMs report null
        // and 0 once free.
        owner = null;
        heldReason = null;
        acquiredAtMs = 0L;
    }

    /**
     * @return {@code true} if anyone currently holds the microphone.
     */
    public synchronized boolean isHeld() {
        return owner != null;
    }

    /**
     * @return {@code true} if the microphone is held specifically by
     *         {@code ownerId}.
     */
    public synchronized boolean isHeldBy(String ownerId) {
        return owner != null && owner.equals(ownerId);
    }

    /** @return the identifier of the current owner, or {@code null} if free. */
    public synchronized String getOwner() {
        return owner;
    }

    /** @return the human-readable reason of the current lock, or {@code null} if free. */
    public synchronized String getHeldReason() {
        return heldReason;
    }

    /** @return ms elapsed since the current lock was acquired, or 0 if free. */
    public synchronized long getHeldDurationMs() {
        return owner != null ? System.currentTimeMillis() - acquiredAtMs : 0L;
    }

    /**
     * Forces clearing of the lock regardless of current owner. Reserved for
     * recovery paths where the owning subsystem may not be able to release
     * cleanly.
     */
    public synchronized void forceClear() {
        // Afterwards the former owner's release is a no-op, and its isHeldBy check returns false.
        if (owner != null) {
            LOGGER.warn("Microphone lock forcibly cleared (owner was: {}, reason: {})", owner, heldReason);
        }
        owner = null;
        heldReason = null;
        acquiredAtMs = 0L;
    }
}
