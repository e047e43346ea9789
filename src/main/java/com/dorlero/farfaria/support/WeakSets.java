package com.dorlero.farfaria.support;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;
import java.util.WeakHashMap;

public class WeakSets {
    /**
     * A set that holds its members weakly, so a member that is no longer used elsewhere drops
     * out. Each iteration runs over a copy taken when it starts, so a loop may add or remove
     * members (e.g. a listener callback that registers a new listener).
     */
    public static <T> Set<T> newWeakSet(Class<T> type) {
        return new WeakSet<T>();
    }

    private static class WeakSet<T> extends AbstractSet<T> {
        private final Set<T> members = Collections.newSetFromMap(new WeakHashMap<T, Boolean>());

        @Override
        public boolean add(T member) {
            return members.add(member);
        }

        @Override
        public boolean remove(Object member) {
            return members.remove(member);
        }

        @Override
        public boolean contains(Object member) {
            return members.contains(member);
        }

        @Override
        public int size() {
            return members.size();
        }

        @Override
        public Iterator<T> iterator() {
            final Iterator<T> snapshot = new ArrayList<T>(members).iterator();
            return new Iterator<T>() {
                private T last;

                @Override
                public boolean hasNext() {
                    return snapshot.hasNext();
                }

                @Override
                public T next() {
                    last = snapshot.next();
                    return last;
                }

                @Override
                public void remove() {
                    members.remove(last);
                }
            };
        }
    }
}
