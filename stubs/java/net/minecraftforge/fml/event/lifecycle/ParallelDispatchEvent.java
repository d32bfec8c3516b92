// Stand-in for Forge's net.minecraftforge.fml.event.lifecycle.ParallelDispatchEvent: setup events whose enqueueWork runs on the (single) main thread right away.
package net.minecraftforge.fml.event.lifecycle;

import java.util.concurrent.CompletableFuture;
import net.minecraftforge.eventbus.api.Event;

public class ParallelDispatchEvent extends Event {
    public CompletableFuture<Void> enqueueWork(Runnable work) {
        try {
            work.run();
            return CompletableFuture.completedFuture(null);
        } catch (RuntimeException e) {
            org.slf4j.LoggerFactory.getLogger(ParallelDispatchEvent.class).error("Enqueued work of {} failed", getClass().getSimpleName(), e);
            return CompletableFuture.failedFuture(e);
        }
    }
}
