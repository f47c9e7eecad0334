/*
 * Bounded map that evicts entries by insertion order. put records each new key with its insertion
 * time at the tail of a queue. When the map already holds more than capacity entries, the
 * capacity/2 oldest keys are dropped before the new key is added. Replacing the value of an
 * existing key leaves that key's queue place unchanged.
 */
package com.i9i8.nanopage;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class HashPriorityQueue<K,E> {
    class KeyEntry implements Comparable<KeyEntry> {
       public K key;
       public long insertTimestamp;
       KeyEntry( K k, long timestamp ) {
          key = k;
          insertTimestamp = timestamp;
       }

       public int compareTo(KeyEntry c) {
           return insertTimestamp == c.insertTimestamp ? 0 : insertTimestamp < c.insertTimestamp ? -1 : 1;
       }
    }
    private HashMap<K, E> hashmap = null;
    private LinkedList<KeyEntry> queue = null;
    
    private int capacity = 0;
    HashPriorityQueue(int capacity )
    {
       hashmap = new HashMap<K,E>();
       queue = new LinkedList<KeyEntry>();
       this.capacity = capacity;
    }
    
    public int size()
    {
       return hashmap.size();
    }
    
    void put(K key, E e)
    {
       // A key that is absent, or currently mapped to null, goes down the new-key path and gets a
       // queue entry.
       if(hashmap.get(key)!=null){
           hashmap.put(key,e);
       }
       else
       {
           // over capacity: evict the oldest half
           if ( hashmap.size() > capacity ) {
               // Example: with capacity 10 the map can grow to 11 entries. The next new key first
               // removes the 5 oldest, leaving 6, then adds itself, for 7.
               for(int i=0;i<capacity/2;i++){
                	KeyEntry k = queue.poll();
                	hashmap.remove(k.key);
                }
           }
           hashmap.put(key, e);
           queue.add(new KeyEntry(key, System.currentTimeMillis()));
      }
    }
    
    public Set<Map.Entry<K,E>> entrySet()
    {
       return hashmap.entrySet();
    }

    E get(K k)
    {
       return hashmap.get(k);
    }
    
    boolean containsKey(K key)
    {
       return  hashmap.containsKey(key);  
    }
}
