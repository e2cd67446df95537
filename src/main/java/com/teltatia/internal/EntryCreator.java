package com.teltatia.internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.teltatia.narrate.app.domain.Entry;

/**
 * The Parcelable creator for Entry, which passes itself to Entry's parcel constructor.
 */
public class EntryCreator implements Parcelable.Creator<Entry> {

    @Override
    public Entry createFromParcel(Parcel parcel) {
        return new Entry(parcel, this);
    }

    @Override
    public Entry[] newArray(int size) {
        return new Entry[size];
    }
}
