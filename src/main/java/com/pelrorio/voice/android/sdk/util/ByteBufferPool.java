package com.pelrorio.voice.android.sdk.util;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;

/**
 * Custom Byte Buffer Pooling.
 *
 * Singleton. Access via getInstance().
 *
 */
public class ByteBufferPool {

    /**
     * Pooled idle capacity is capped at MAX_SIZE = 1000 * 1024 = 1,024,000 bytes. Each size keeps
     * at most 5 buffers.
     */
    private static final int MAX_BUFF_PER_SIZE = 5;
    private static final int MIN_BUFF_CAPACITY = 256;
    private static final int MAX_SIZE = 1000 * 1024;

    private static ByteBufferPool instance;

    private int totalSize = 0;
    private final int minBufferSize, maxNumPerSize;
    private final LinkedHashMap<Integer, LinkedList<ByteBuffer>> pool = new LinkedHashMap<Integer, LinkedList<ByteBuffer>>();

    private ByteBufferPool(int minBufferSize, int maxNumPerSize) {
        this.minBufferSize = minBufferSize;
        this.maxNumPerSize = maxNumPerSize;
    }

    public static ByteBufferPool getInstance() {
        if(instance == null)
            instance = new ByteBufferPool(MIN_BUFF_CAPACITY, MAX_BUFF_PER_SIZE);
        return instance;
    }

    /**
     * Rounds the given int up to the next power of two.
     *
     * @param capacity
     * @return the next power of two
     */
    private int nextPow2(int capacity){
        // Example: 300 → 299, the bits are smeared to 511, then +1 gives 512. The decrement keeps
        // exact powers unchanged, so 256 stays 256.
        capacity--;
        for (int i = 1; i < Integer.SIZE; i <<= 1) {
            capacity |= capacity >> i;
        }
        return capacity + 1;
    }


    /**
     * Request a ByteBuffer.
     *
     * Rounds capacity up to the next power of two, but never below the minimum buffer size.
     *
     *
     * @param capacity the minimum size allocated for the ByteBuffer.
     * @return the ByteBuffer
     */
    public synchronized ByteBuffer getBuffer(int capacity) {
        // if we are too small, then adjust.
        ByteBuffer bb = null;

        capacity = nextPow2(capacity);

        if(capacity < minBufferSize ) {
            capacity = minBufferSize;
        }

        LinkedList<ByteBuffer> list = pool.get(capacity);
        if (list == null) {
            list = new LinkedList<>();
            pool.put(capacity, list);
        }

        if (list.size() > 0) {
            bb = list.removeFirst();
            // totalSize counts only buffers idle in the pool. A buffer handed out no longer
            // counts.
            totalSize -= capacity;
        } else {
            bb = ByteBuffer.allocate(capacity);
        }

        return bb;
    }

    public synchronized void releaseBuffer(ByteBuffer buffer) {
        int capacity = buffer.capacity();

        // Only power-of-two capacities match getBuffer's keys, so any other buffer is not pooled.
        boolean isPowerOfTwo = (capacity & (capacity - 1)) == 0;
        if (!isPowerOfTwo) {
            return;
        }

        buffer.clear();
        LinkedList<ByteBuffer> list = pool.get(capacity);
        if (list == null) {
            list = new LinkedList<>();
            pool.put(capacity, list);
        }

        // When the list for this size is full, the buffer is not kept and is left to the garbage
        // collector.
        if (list.size() < maxNumPerSize) {
            list.add(buffer);
            totalSize += capacity;
            if (totalSize > MAX_SIZE) {
                evictEldest();
            }
        }
    }

    /**
     * Sizes are visited in the order they were first added to the map. Each list drops its oldest
     * buffers first, until the total is back under MAX_SIZE.
     */
    private void evictEldest() {
        for (Iterator<Integer> iterator = pool.keySet().iterator(); iterator.hasNext(); ) {
            Integer bSize = iterator.next();
            LinkedList<ByteBuffer> arr = pool.get(bSize);
            if (arr != null) {
                while (totalSize > MAX_SIZE && !arr.isEmpty()) {
                    arr.removeFirst();
                    totalSize -= bSize;
                }
            }
            if (totalSize <= MAX_SIZE) {
                break;
            }
        }
    }
}
