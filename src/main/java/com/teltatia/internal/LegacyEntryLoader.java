/*
 * Reads the legacy journal, a folder with one JSON file per entry. folder() is shared with
 * LegacySyncTask, so both work on the same directory. Loading is best effort: each file is read
 * and parsed on its own, and one failure costs only that file.
 */
package com.teltatia.internal;

import com.teltatia.narrate.app.GlobalApplication;
import com.teltatia.narrate.app.legacy.domain.FileEntry;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the legacy journal: one JSON file per entry in the folder "Data" of the app's files.
 */
public class LegacyEntryLoader {

    static File folder() {
        return new File(GlobalApplication.getContext().getFilesDir(), "Data"); //$NON-NLS-1$
    }

    /**
     * @return every readable file of the legacy folder; unreadable files are left out
     */
    public static List<FileEntry> loadEntries() {
        List<FileEntry> entries = new ArrayList<FileEntry>();
        // A missing folder gives null, and the result is then an empty list.
        File[] files = folder().listFiles();
        for (int i = 0; files != null && i < files.length; i++) {
            try {
                // Each file is read whole and decoded as UTF-8 before it is parsed.
                String text = new String(Files.readAllBytes(files[i].toPath()), StandardCharsets.UTF_8);
                // The file name is kept with the JSON so that LegacySyncTask can write the entry
                // back under the same name.
                entries.add(new FileEntry(files[i].getName(), new JSONObject(text)));
            } catch (IOException | JSONException e) {
                LogUtil.log("LegacyEntryLoader", "skipped " + files[i] + ": " + e); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        return entries;
    }
}
