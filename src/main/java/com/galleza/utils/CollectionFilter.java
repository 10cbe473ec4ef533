package com.galleza.utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters a list by a set of conditions.
 */
public final class CollectionFilter {

    private CollectionFilter() {
    }

    public interface Predicate<T> {
        boolean apply(T item);
    }

    /**
     * The items for which every predicate holds, in their original order; an empty predicate list
     * keeps them all. Always an ArrayList (callers cast it).
     */
    public static <T> List<T> filterAND(List<T> items, List<Predicate<T>> predicates) {
        ArrayList<T> result = new ArrayList<>();
        for (T item : items) {
            boolean keep = true;
            for (Predicate<T> predicate : predicates) {
                if (!predicate.apply(item)) {
                    keep = false;
                    break;
                }
            }
            if (keep) {
                result.add(item);
            }
        }
        return result;
    }
}
