/*
 * ServiceStatusRegistry keeps ServiceEntry objects in a static map keyed by id. markReady moves an
 * entry to READY and signals its start callback, and fail either fails the start or reports a
 * loss, depending on whether the entry was ready. Once an entry has FAILED, later calls leave it
 * unchanged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

public class ServiceStatusRegistryTest {
    private final List started = new ArrayList();
    private final List failed = new ArrayList();

    /**
     * The registry is static and outlives each test, so every test uses its own id.
     */
    private ServiceEntry register(final String id) {
        final ServiceEntry entry = new ServiceEntry(started::add, failed::add);
        ServiceStatusRegistry.registry.put(id, entry);
        return entry;
    }

    @Test
    public void readyServiceThatFailsIsLost() {
        final ServiceEntry entry = register("ready");
        ServiceStatusRegistry.markReady("ready");
        assertEquals(ServiceStatus.READY, entry.status);
        assertEquals(ReadySignal.INSTANCE, started.get(0));
        // A failure after READY becomes LOST and reaches the failure callback as an
        // IllegalStateException carrying the message.
        ServiceStatusRegistry.fail("ready", "gone");
        assertEquals(ServiceStatus.LOST, entry.status);
        final Throwable cause = ((ServiceFailure) failed.get(0)).cause;
        assertTrue(cause instanceof IllegalStateException && cause.getMessage().equals("gone"));
    }

    @Test
    public void failedStartStaysFailed() {
        final ServiceEntry entry = register("start");
        // A failure before READY becomes FAILED and goes to the start callback as a
        // StartupException; the failure callback is not called.
        ServiceStatusRegistry.fail("start", "no");
        assertEquals(ServiceStatus.FAILED, entry.status);
        assertEquals("no", ((StartupException) started.get(0)).getMessage());
        // After FAILED, markReady and a second fail change nothing, and an unknown id is ignored
        // without throwing.
        ServiceStatusRegistry.markReady("start");
        ServiceStatusRegistry.fail("start", "again");
        ServiceStatusRegistry.fail("unknown", "x");
        assertEquals(ServiceStatus.FAILED, entry.status);
        assertEquals(1, started.size());
        assertEquals(0, failed.size());
    }
}
