/*
 * Set backed by a concurrent map, with each element stored as a key mapped to Boolean.TRUE;
 * contains and iteration use the keys only.
 */
package com.norvitor.dcfd;

import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class ConcurrentHashSet<T> extends ConcurrentHashMap<T, Boolean> {
    
    public void add(T obj) {
        put(obj, Boolean.TRUE);
    }
    
    public Iterator<T> iterator() {
        return super.keySet().iterator();
    }
    
    @Override
    public boolean contains(Object obj) {
        return super.containsKey(obj);
    }
}
