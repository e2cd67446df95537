package com.teltatia.internal;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the Dropbox storage server, which cannot be reached here. It keeps the account's
 * files under a folder of this machine, named by the system property "narrate.dropbox.root"
 * (default: ~/Dropbox), and does real listings, reads, writes and deletes there. Paths are
 * account paths such as "/apps/narrate/x.json". A client without an access token is refused.
 */
public class DropboxClient {

    private final String accessToken;

    public DropboxClient(String accessToken) {
        this.accessToken = accessToken;
    }

    private File file(String path) throws IOException {
        if (accessToken == null || accessToken.isEmpty()) {
            throw new IOException("Dropbox: not signed in"); //$NON-NLS-1$
        }
        String root = System.getProperty("narrate.dropbox.root", System.getProperty("user.home") + "/Dropbox"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        return new File(root, path);
    }

    /**
     * @return the names of the files in folder; none when the folder does not exist
     */
    public List<String> listFiles(String folder) throws IOException {
        return list(folder, false);
    }

    /**
     * @return the names of the folders in folder; none when the folder does not exist
     */
    public List<String> listFolders(String folder) throws IOException {
        return list(folder, true);
    }

    private List<String> list(String folder, boolean folders) throws IOException {
        List<String> names = new ArrayList<String>();
        File[] children = file(folder).listFiles();
        // children is null for a missing folder, so the loop lists nothing. The Dropbox service
        // answers a missing folder with a not-found error instead.
        for (int i = 0; children != null && i < children.length; i++) {
            if (children[i].isDirectory() == folders) {
                names.add(children[i].getName());
            }
        }
        return names;
    }

    public String read(String path) throws IOException {
        return new String(Files.readAllBytes(file(path).toPath()), StandardCharsets.UTF_8);
    }

    public void write(String path, String content) throws IOException {
        File target = file(path);
        target.getParentFile().mkdirs();
        Files.write(target.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }

    public void delete(String path) throws IOException {
        // A missing file is skipped silently here, whereas the Dropbox service reports a not-found
        // error when asked to delete a path that does not exist.
        Files.deleteIfExists(file(path).toPath());
    }
}
