package io.github.solrevia.vision.media.v2.mvs;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One worker thread that runs SDK commands off the image callback thread, in order. It can be
 * started again after {@link #close()}.
 */
final class MvsCommandQueue {

    private static final Logger log = LoggerFactory.getLogger(MvsCommandQueue.class);

    private ExecutorService executor;

    /** Starts the worker; does nothing while it is already running. */
    synchronized void start(String threadName) {
        if (executor != null) {
            return;
        }
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, threadName);
            t.setDaemon(true);
            return t;
        });
    }

    /** Queues the command; false when the queue is not running. A failing command is logged. */
    synchronized boolean offer(Runnable command) {
        if (executor == null) {
            return false;
        }
        try {
            executor.execute(() -> {
                try {
                    command.run();
                } catch (RuntimeException e) {
                    log.debug("MVS command failed: {}", e.toString());
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Stops the worker; pending commands are dropped. */
    synchronized void close() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
