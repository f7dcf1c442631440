package app.sensor.ble;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Capacity-bounded queue whose add discards the oldest element instead of throwing when full.
 */
public class BoundedQueue<E> extends ArrayBlockingQueue<E> {

    public BoundedQueue(int capacity) {
        // capacity must be at least 1, or ArrayBlockingQueue throws IllegalArgumentException.
        super(capacity);
        this.capacity = capacity;
    }

    // drops the oldest element when full instead of failing
    @Override
    public synchronized boolean add(E e) {
        // Example: capacity 3 holding a,b,c; adding d leaves b,c,d. offer and put are not
        // overridden and keep the usual full-queue behaviour.
        if (super.size() == capacity) {
            super.remove();
        }
        return super.add(e);
    }

    public int capacity;
}
