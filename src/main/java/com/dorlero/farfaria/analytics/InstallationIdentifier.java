/*
 * Supplies a per-install identifier kept in a file in the app's internal files directory and
 * mirrored to a file in a folder on external storage, so an external copy survives a loss of the
 * internal file and is reused. getId creates the internal file when it is missing, reads it and
 * caches the string in a static field shared by every instance, then writes the external copy if
 * storage is mounted and the copy is absent. writeIdentifier prefers a 36-character value read
 * from external storage over a fresh random UUID.
 */
package com.dorlero.farfaria.analytics;

import android.os.Environment;

import com.dorlero.farfaria.FarFariaApplication;
import com.dorlero.farfaria.support.BuildFlags;
import com.dorlero.farfaria.support.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

public class InstallationIdentifier {

    private final FarFariaApplication app;

    public InstallationIdentifier(FarFariaApplication ffApp) {
        this.app = ffApp;
    }

    private static String cachedId;

    /**
     * Builds the identifier for a new internal file: the external copy if it reads cleanly and has
     * the right length, else a random UUID; the value is written internally first, then mirrored
     * outward.
     */
    private static void writeIdentifier(File file) throws IOException {
        String idInStorage = null;
        if (isExternalStorageMounted()) {
            File externalFile = null;
            try {
                externalFile = getExternalFile();
            } catch (StorageUnavailableException e) {
                // Ignore.
            }
            if (externalFile != null && externalFile.exists()) {
                try {
                    idInStorage = FileUtils.readFileAsString(externalFile).trim();
                    // A UUID string is 36 characters, 32 hex digits plus four hyphens, so any
                    // other length after trimming is discarded and a new UUID is generated.
                    if (idInStorage.length() != 36) {
                        idInStorage = null;
                    }
                } catch (Exception e) {
                    // Ignore any errors.
                }
            }
        }

        if(idInStorage == null) {
            idInStorage = UUID.randomUUID().toString();
        }

        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(idInStorage.getBytes());
        } finally {
            out.close();
        }

        if (isExternalStorageMounted()) {
            writeExternal(idInStorage);
        }
    }

    private static String getFileName() {
        // Beta and release builds use different file names in the same external folder, so each
        // keeps its own identifier there.
        if (BuildFlags.betaBuild) {
            return "eid.dat";
        } else {
            return "iid.dat";
        }
    }

    public static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    public synchronized String getId() {
        if (cachedId == null) {
            File installation = new File(app.getFilesDir(), "INSTALLATION");
            try {
                if (!installation.exists()) {
                    writeIdentifier(installation);
                }
                // The value is re-read from the file even right after writing it, so the cached id
                // is always what the file holds.
                cachedId = readFile(installation);
                try {
                    if (isExternalStorageMounted()&& !getExternalFile().exists()) { writeExternal(cachedId); }
                } catch (StorageUnavailableException e) {
                    // Ignore this error.
                }
            } catch (Exception e) {
                // Any read or write failure is rethrown unchecked and leaves cachedId null, so the
                // next call tries again.
                throw new RuntimeException(e);
            }
        }
        return cachedId;
    }

    private static String readFile(File file) throws IOException {
        RandomAccessFile f = new RandomAccessFile(file, "r");
        byte[] bytes = new byte[(int) f.length()];
        f.readFully(bytes);
        f.close();
        // Bytes are decoded with the platform default charset, matching the getBytes call used
        // when writing.
        return new String(bytes);
    }

    static class StorageUnavailableException extends Exception {

    }

    public static File getExternalFile() throws StorageUnavailableException {
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "dorlero");
        // mkdirs returns false when the folder already exists, so isDirectory separates an
        // existing folder from a real failure.
        if (!folder.mkdirs() && !folder.isDirectory()) {
            throw new StorageUnavailableException();
        }
        return new File(folder, getFileName());
    }

    /**
     * Failures to find or write the external file are ignored; the internal file stays the source
     * of the id.
     */
    private static void writeExternal(String uuid) {
        File file = null;
        try {
            file = getExternalFile();
        } catch (StorageUnavailableException e) {
            return;
        }
        try {
            FileOutputStream out = new FileOutputStream(file);
            out.write(uuid.getBytes());
            out.close();
        } catch (IOException e) {
        }
    }
}
