package cn.j.hers.business.transfer.core;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {

    private AtomicInteger sequenceNumber = new AtomicInteger();

    private final Set<Request> currentRequests = new HashSet<>();

    private final PriorityBlockingQueue<Request> networkQueue = new PriorityBlockingQueue<>();

    private NetworkDispatcher[] dispatchers;

    private List<RequestFinishedListener> finishedListeners = new ArrayList<>();

    public RequestQueue(int threadPoolSize) {
        dispatchers = new NetworkDispatcher[threadPoolSize];
    }

    public RequestQueue() {
        this(1);
    }

    /**
     * Starts the dispatchers in this queue.
     */
    public void start() {
        stop();  // Make sure any currently running dispatchers are stopped.
        // Create network dispatchers (and corresponding threads) up to the pool size.
        for (int i = 0; i < dispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }

    /**
     * Stops network dispatchers from running.
     */
    public void stop() {
        for (int i = 0; i < dispatchers.length; i++) {
            if (dispatchers[i] != null) {
                dispatchers[i].quit();
            }
        }
    }

    /**
     * Gets a sequence number.
     */
    public int getSequenceNumber() {
        return sequenceNumber.incrementAndGet();
    }

    /**
     * Adds a Request to the dispatch queue.
     *
     * @param request The request to service
     * @return The passed-in request
     */
    public <T> Request add(Request request) {
        // Tag the request as belonging to this queue and add it to the set of current requests.
        request.setQueue(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }

        // Process requests in the order they are added.
        request.setPriority(getSequenceNumber());

        networkQueue.add(request);
        return request;
    }

    <T> void finish(Request request) {
        // Remove from the set of requests currently being processed.
        synchronized (currentRequests) {
            currentRequests.remove(request);
        }

        synchronized (finishedListeners) {
            for (RequestFinishedListener<T> listener : finishedListeners) {
                listener.onRequestFinished(request);
            }
        }
    }

    /**
     * Callback interface for completed requests.
     *
     * @param <T> The type of response the request generated.
     */
    public interface RequestFinishedListener<T> {
        /**
         * Called when a request has finished processing.
         *
         * @param request The request that has finished processing.
         */
        void onRequestFinished(Request request);
    }

}
