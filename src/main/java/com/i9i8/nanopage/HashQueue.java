/*
 * Fixed-capacity ordered map from each key to a list position and a value, used to find entries
 * whose value is still null. Keys are added at either end and removed from either end or by key. A
 * linked list keeps the order, a hash map holds the position/value pairs, and nullValueSet tracks
 * which keys currently hold null. getNextNullValueKey uses the stored positions and the list's
 * scroll state to choose the next null-valued key. Most methods are synchronized; size, the set
 * views, sizeOfNullValue and removeFromHead(int) are not.
 */
package com.i9i8.nanopage;

import android.widget.AbsListView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class HashQueue<K, E> {
    private class ValuePair
    {
        public int p;
        public E e;
        ValuePair(int position, E value)
        {
            p = position;
            e = value;
        }
    }
    
    private HashMap<K, ValuePair> hashMap = null;
    private LinkedList<K> list = null;
    private HashSet<K> nullValueSet = null;
    private int capacity = 0;
    private int currentSize = 0;
    /**
     * Becomes true when currentSize reaches capacity. While it is true every put is ignored, until
     * a removal clears it.
     */
    public boolean isFull = false;
    
    public HashQueue(int capacity)
    {
        hashMap = new HashMap<K, ValuePair>();
        list = new LinkedList<K>();
        nullValueSet = new HashSet<K>();
        this.capacity = capacity;
    }
    
    public synchronized void putAtTail(K key, int position, E value)
    {
        // Null keys, a full queue and keys already present are all ignored without notice, so an
        // existing key's value changes only through update.
        if ((key == null) || isFull || hashMap.containsKey(key)) {
            return;
        }
        
        currentSize++;
        // Example with capacity 3: the third put sets isFull, and a fourth put is dropped.
        if (currentSize == capacity) {
            isFull = true;
        }
        hashMap.put(key, new ValuePair(position, value));
        list.addLast(key);
        if (value == null) {
            nullValueSet.add(key);
        } else {
            nullValueSet.remove(key);
        }
    }

    public synchronized void putAtHead(K key, int position, E value)
    {
        if ((key == null) || isFull || hashMap.containsKey(key)) {
            return;
        }
        
        currentSize++;
        if (currentSize == capacity) {
            isFull = true;
        }
        hashMap.put(key, new ValuePair(position, value));
        list.addFirst(key);
        if (value == null) {
            nullValueSet.add(key);
        } else {
            nullValueSet.remove(key);
        }
    }
    
    public synchronized void removeFromHead()
    {
        if (currentSize > 0) {
            K key = list.poll();
            nullValueSet.remove(key);
            hashMap.remove(key);
            currentSize--;
            isFull = false;
        }
    }
    
    /**
     * If n is larger than the current size, nothing is removed at all rather than emptying the
     * queue. This method is not synchronized, so other calls can run between the single removals.
     */
    public void removeFromHead(int n)
    {
        if ((currentSize > 0) && (n <= currentSize)) {
            for (int i = 0; i < n; i++) {
                removeFromHead();
            }
        }
    }
    
    public synchronized void removeFromTail()
    {
        if (currentSize > 0) {
            K key = list.removeLast();
            hashMap.remove(key);
            nullValueSet.remove(key);
            currentSize--;
            isFull = false;
        }
    }
    
    public synchronized void removeFromTail(int n)
    {
        if ((currentSize > 0) && (n <= currentSize)) {
            for (int i = 0; i < n; i++) {
                removeFromTail();
            }
        }
    }
    
    public synchronized void removeByKey(K key)
    {
        // list.contains walks the linked list, so this check costs time linear in the size.
        if ((key != null) && list.contains(key)) {
            nullValueSet.remove(key);
            hashMap.remove(key);
            list.remove(key);
            currentSize--;
            isFull = false;
        }
    }
    
    public synchronized boolean containsKey(K key)
    {
        return hashMap.containsKey(key);
    }
    
    public synchronized E getValue(K key)
    {
        if (key != null) {
            ValuePair v = hashMap.get(key);
            if (v != null) {
                return v.e;
            }
        }
        return null;
    }
    
    public synchronized int getPosition(K key)
    {
        if (key != null) {
            ValuePair v = hashMap.get(key);
            if (v != null) {
                return v.p;
            }
        }
        return -1;
    }
    
    /**
     * Keys that are not present are ignored. The stored position never changes here; only the
     * value and its membership in the null set do.
     */
    public synchronized void update(K key, E value)
    {
        if (hashMap.containsKey(key)) {
            if (value == null) {
                nullValueSet.add(key);
            } else {
                nullValueSet.remove(key);
            }
            hashMap.get(key).e = value;
        }
    }
    
    public int size()
    {
        return currentSize;
    }
    
    /**
     * Both set views hand out the internal collections, so changes made through them skip the
     * currentSize and null-set bookkeeping.
     */
    public Set<Map.Entry<K, ValuePair>> entrySet()
    {
        return hashMap.entrySet();
    }
    
    public Set<K> nullValueKeys()
    {
        return nullValueSet;
    }
    
    public int sizeOfNullValue()
    {
        return nullValueSet.size();
    }
    
    /**
     * Returns true only when positions strictly increase from head to tail, and an empty queue
     * also returns true. For example, 3,4,7 passes, while 3,3 or 5,2 fail.
     */
    public synchronized boolean testQueue()
    {
        int prevPosition = -1;
        for (K key : list) {
            ValuePair v = hashMap.get(key);
            if (v.p <= prevPosition) {
                return false;
            }
            prevPosition = v.p;
        }
        return true;
    }
    
    /**
     * Lists the positions from head to tail, each followed by a comma, for example "3,4,7,".
     */
    public synchronized String dumpPosition()
    {
        StringBuilder sb = new StringBuilder();
        for (K key : list) {
            ValuePair v = hashMap.get(key);
            sb.append(v.p).append(",");
        }
        return sb.toString();
    }
    
    /**
     * Returns null when no key holds a null value. Otherwise it picks the null-valued key with the
     * smallest weighted distance from currentPosition. During a fling, positions behind count
     * double; in any other state, positions ahead count double. For example, at position 10 with
     * candidates 13 and 8, a fling scores them 3 and 4 and picks 13, while otherwise they score 6
     * and 2 and 8 is picked.
     */
    public synchronized K getNextNullValueKey(int currentPosition, int scrollState)
    {
        K pickKey = null;
        if (nullValueSet.isEmpty()) {
            return pickKey;
        }
        
        // distances against the scroll direction count double
        int minDist = 100000;
        // A key is picked only if its weighted distance is below 100000. On a tie, the first key
        // met in HashSet iteration order is kept.
        for (K key : nullValueSet) {
            int curDist;
            ValuePair v = hashMap.get(key);
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_FLING) {
                if (v.p > currentPosition) {
                    curDist = v.p - currentPosition;
                } else {
                    curDist = 2 * (currentPosition - v.p);
                }
            } else {
                if (v.p > currentPosition) {
                    curDist = 2 * (v.p - currentPosition);
                } else {
                    curDist = currentPosition - v.p;
                }
            }
            
            if (curDist < minDist) {
                pickKey = key;
                minDist = curDist;
            }
       }
        
        return pickKey;
    }

}
