/*
 * Holds one journal entry and carries it between components as a Parcelable. writeToParcel and the
 * private Parcel constructor must handle the same fields in the same order, so a field added to
 * one has to go into the other at the same position. The no-argument constructor builds a fresh
 * entry with the current date, an empty tag list, sync status DISABLED and a new id from IdUtil.
 * Equality depends on entryId alone, and the data service relies on that to find entries to
 * replace or remove.
 */
package com.teltatia.narrate.app.domain;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltatia.internal.SyncStatus;
import com.teltatia.internal.EntryCreator;
import com.teltatia.internal.IdUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class Entry implements Parcelable {

    public static final Parcelable.Creator<Entry> CREATOR = new EntryCreator();

    // DATA OBJECTS
    public String entryId;
    public String body;
    public Calendar date;
    public long timestamp;
    public String location;
    public String address;
    public boolean pinned;
    public double latitude;
    public double longitude;
    public boolean archived;	

    public List<String> tags;

    public boolean synced;
    public long revision;
    public SyncStatus syncStatus;

    // CONSTRUCTORS

    public Entry(Parcel parcel, EntryCreator creator) {
        // All field reading happens in the private constructor below.
        this(parcel);
    }

    public Entry() {
        date = Calendar.getInstance();
        syncStatus = SyncStatus.DISABLED;
        tags = new ArrayList<String>();
        entryId = IdUtil.generateId();
    }

    private Entry(Parcel in) {
        entryId = in.readString();
        body = in.readString();
        date = (Calendar) in.readSerializable();
        timestamp	= in.readLong();	
        location = in.readString();
        address = in.readString();
        // Booleans travel as one byte: writeToParcel stores 1 for true and 0 for false, and any
        // nonzero byte reads back as true.
        pinned = in.readByte() != 0;
        latitude = in.readDouble();
        longitude = in.readDouble();
        archived = in.readByte() != 0;
        tags = new ArrayList<String>();
        in.readList(tags, ArrayList.class.getClassLoader());
        synced = in.readByte() != 0;
        revision = in.readLong();    
        int syncStatusId = in.readInt();
        // -1 marks a null status; any other value is an ordinal, so reordering the SyncStatus
        // constants would change what already-parcelled values mean, and ordinal 2, for example,
        // would name a different constant.
        syncStatus = syncStatusId == -1 ? null : SyncStatus.values()[syncStatusId];
    }

    // METHODS

    public int describeContents() { 
        return 0; 
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(entryId);
        dest.writeString(body);
        dest.writeSerializable(date);
        dest.writeLong(timestamp);
        dest.writeString(location);
        dest.writeString(address);
        dest.writeByte((byte) (pinned ? 1 : 0));
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeByte((byte) (archived ? 1 : 0));
        dest.writeList(tags);
        dest.writeByte((byte) (synced ? 1 : 0));    
        dest.writeLong(revision);
        dest.writeInt(syncStatus == null ? -1 : syncStatus.ordinal());
    }

    @Override
    public boolean equals(Object entry) {
        if (entry instanceof Entry) {
            // Only entryId is compared, so two entries with different bodies but the same id are
            // equal; null and objects that are not an Entry are never equal.
            return entryId.equals(((Entry) entry).entryId);
        } else {
            return false;
        }
    }
}
