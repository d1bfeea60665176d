package cn.j.hers.business.ad.report;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Queue of report tasks served by a fixed pool of dispatcher threads. Each added task gets a
 * rising sequence number, so tasks are taken in the order they were added.
 */
public class ReportQueue {

    /**
     * Callback interface for completed requests.
     */
    public interface ReportListener<T> {
        /**
         * Called when a request has finished processing.
         */
        void onFinished(PrioritizedRequest request);
    }

    private AtomicInteger sequence = new AtomicInteger();

    /**
     * The set of all requests currently being processed by this RequestQueue. A
     * Request will be in this set if it is waiting in any queue or currently
     * being processed by any dispatcher.
     */
    private final Set<PrioritizedRequest> pending = new HashSet<>();

    /**
     * The queue of requests waiting for a dispatcher.
     */
    private final PriorityBlockingQueue<PrioritizedRequest> queue;

    private List<ReportListener> listeners;
    private ReportDispatcher[] dispatchers;

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     *
     * @param threadPoolSize Number of network dispatcher threads to create.
     */
    public ReportQueue(int threadPoolSize) {
        queue = new PriorityBlockingQueue<>();
        listeners = new ArrayList<>();
        // Slots stay null until start() fills them. A size of 0 starts no threads, so added tasks
        // are never taken. A negative size throws here.
        dispatchers = new ReportDispatcher[threadPoolSize];
    }

    /**
     * Creates the worker pool. Processing will not begin until {@link #start()} is called.
     */
    public ReportQueue() {
        this(1);
    }

    /**
     * Starts the dispatchers in this queue.
     */
    public void start() {
        // Calling start() again signals the old threads to quit before the new ones share the same
        // queue.
        stop();  // Make sure any currently running dispatchers are stopped.

        for (int i = 0; i < dispatchers.length; i++) {
            ReportDispatcher networkDispatcher = new ReportDispatcher(queue);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    /**
     * Stops the dispatchers in this queue.
     */
    public void stop() {
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].requestQuit();
            }
        }
    }

    /**
     * Gets a sequence number.
     */
    public int nextSequence() {
        // The first call returns 1.
        return sequence.incrementAndGet();
    }

    /**
     * Adds a Request to the dispatch queue.
     *
     * @param request The request to service
     * @return The passed-in request
     */
    public <T> PrioritizedRequest add(PrioritizedRequest request) {
        // Tag the request as belonging to this queue and add it to the set of current requests.
        request.setQueue(this);
        synchronized (pending) {
            pending.add(request);
        }

        // Process requests in the order they are added.
        request.setSequence(nextSequence());

        // The sequence must be set before this add, because the priority queue compares it on
        // insert. Without one, the comparison would fail on the null Integer.
        queue.add(request);

        return request;
    }

    <T> void finish(PrioritizedRequest request) {
        // Remove from the set of requests currently being processed.
        synchronized (pending) {
            pending.remove(request);
        }

        // Listeners run on the thread that finished the request, while the listeners lock is held.
        synchronized (listeners) {
            for (ReportListener<?> listener : listeners) {
                listener.onFinished(request);
            }
        }
    }
}
