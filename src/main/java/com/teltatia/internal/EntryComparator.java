/*
 * Orders entries with the newest date first.
 */
package com.teltatia.internal;

import com.teltatia.narrate.app.domain.Entry;

import java.util.Comparator;

/**
 * Orders entries newest date first.
 */
public class EntryComparator implements Comparator<Entry> {

    @Override
    public int compare(Entry first, Entry second) {
        // The operands are swapped, which reverses the natural ascending order of the dates.
        return second.date.compareTo(first.date);
    }
}
