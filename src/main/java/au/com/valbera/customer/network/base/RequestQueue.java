/*
 * Lazily created singleton that holds a list of pending RequestClient objects and an atomic
 * refreshing flag. getPendingList returns the live list, not a copy, so a caller that drains it
 * empties the queue itself; nothing here runs or removes the queued requests.
 */
package au.com.valbera.customer.network.base;

import java.util.LinkedList;
import java.util.concurrent.atomic.AtomicBoolean;

public class RequestQueue {
    private static RequestQueue sInstance;
    private LinkedList<RequestClient> mPendingRequestList = new LinkedList<>();
    private AtomicBoolean mKeyRefreshing = new AtomicBoolean(false);

    private RequestQueue() {
        sInstance = this;
    }

    public static RequestQueue getInstance() {
        if (sInstance == null) {
            sInstance = new RequestQueue();
        }
        return sInstance;
    }

    public void enqueue(RequestClient client) {
        mPendingRequestList.add(client);
    }

    public LinkedList<RequestClient> getPendingList() {
        return mPendingRequestList;
    }

    public void setRefreshing(boolean isRefreshing) {
        mKeyRefreshing.set(isRefreshing);
    }

    public boolean isRefreshing() {
        return mKeyRefreshing.get();
    }
}
