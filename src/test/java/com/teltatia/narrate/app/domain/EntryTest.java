/*
 * Checks that an Entry written to a Parcel and read back matches the original in every field, each
 * set to a non-default value.
 */
package com.teltatia.narrate.app.domain;

import static org.junit.Assert.*;

import android.os.Parcel;

import com.teltatia.internal.SyncStatus;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EntryTest {

    @Test
    public void parcelRoundTripKeepsEveryField() {
        Entry entry = new Entry();
        entry.body = "body";
        // Month 4 is May; seconds are set too, so the whole time must survive the round trip.
        entry.date.set(2023, 4, 6, 7, 8, 9);
        entry.timestamp = 42;
        entry.location = "Home";
        entry.address = "1 Road";
        entry.pinned = true;
        entry.latitude = 1.5;
        entry.longitude = -2.5;
        entry.archived = true;
        entry.tags.addAll(Arrays.asList("x", "y"));
        entry.synced = true;
        entry.revision = 7;
        entry.syncStatus = SyncStatus.SYNCED;

        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(entry, 0);
        // Rewinds to the start so that the read sees what was just written.
        parcel.setDataPosition(0);
        Entry copy = parcel.readParcelable(Entry.class.getClassLoader());

        // equals is checked first, then every field on its own, so no field's check depends on how
        // equals is written.
        assertTrue(copy.equals(entry));
        // entryId keeps whatever value new Entry() gave it, and the copy must carry that value
        // over.
        assertEquals(entry.entryId, copy.entryId);
        assertEquals("body", copy.body);
        assertEquals(entry.date.getTimeInMillis(), copy.date.getTimeInMillis());
        assertEquals(42, copy.timestamp);
        assertEquals("Home", copy.location);
        assertEquals("1 Road", copy.address);
        assertTrue(copy.pinned && copy.archived && copy.synced);
        assertEquals(1.5, copy.latitude, 0);
        assertEquals(-2.5, copy.longitude, 0);
        assertEquals(Arrays.asList("x", "y"), copy.tags);
        assertEquals(7, copy.revision);
        assertEquals(SyncStatus.SYNCED, copy.syncStatus);
    }
}
