/*
 * Checks the microphone lock: one owner at a time, refusal of a blank id, release honoured only
 * from the owner, and forceClear freeing the lock regardless of owner. The instance outlives each
 * test, so it is cleared afterwards.
 */
package audiomanager.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MicrophoneLockTest {

    private final MicrophoneLock lock = MicrophoneLock.getInstance();

    @AfterEach
    void clear() {
        // Clears the lock even when an assertion failed while it was held, so the next test starts
        // with it free.
        lock.forceClear();
    }

    @Test
    void acquireAndRelease() {
        // A null reason falls back to the owner id, as the getHeldReason check below shows.
        assertTrue(lock.tryAcquire("live", null));
        assertTrue(lock.isHeld() && lock.isHeldBy("live"));
        assertEquals("live", lock.getOwner());
        assertEquals("live", lock.getHeldReason());
        assertTrue(lock.getHeldDurationMs() >= 0);
        lock.release("live");
        assertFalse(lock.isHeld());
        assertNull(lock.getHeldReason());
        // Once the lock is released, the reason is null and the duration is 0.
        assertEquals(0L, lock.getHeldDurationMs());
    }

    @Test
    void refusesBlankIdAndSecondOwnerAndIgnoresStrangersRelease() {
        // A blank owner id is refused and leaves the lock free.
        assertFalse(lock.tryAcquire(" ", "blank"));
        assertFalse(lock.isHeld());
        assertTrue(lock.tryAcquire("live", "Live Mode recording"));
        assertFalse(lock.tryAcquire("dictation", "Dictation"));
        // A release from a caller that doesn't hold the lock is ignored.
        lock.release("dictation");
        assertTrue(lock.isHeldBy("live"));
        assertEquals("Live Mode recording", lock.getHeldReason());
        lock.forceClear();
        assertFalse(lock.isHeld());
    }
}
