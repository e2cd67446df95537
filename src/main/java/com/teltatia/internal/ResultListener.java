package com.teltatia.internal;

import android.os.Bundle;

/**
 * Hears a result code and its data bundle.
 */
public interface ResultListener {

    void onResult(int resultCode, Bundle resultData);
}
