/*
 * Pairs a legacy journal file's name with its parsed JSON object; both are set once, in the
 * constructor.
 */
package com.teltatia.narrate.app.legacy.domain;

import org.json.JSONObject;

/**
 * One legacy journal file in memory: its file name and its JSON object (the shape of
 * EntryConverter).
 */
public class FileEntry {

    public final String name;
    public final JSONObject json;

    public FileEntry(String name, JSONObject json) {
        this.name = name;
        this.json = json;
    }
}
