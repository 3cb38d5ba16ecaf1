/*
 * Copies a native library out of the app's resources into its private files directory under a
 * versioned name, then records that file's absolute path in a process-wide system property keyed
 * by the library name. load reads the property back: it loads by absolute path when install has
 * set it in this process, and otherwise falls back to the platform's normal lookup by library
 * name. For the path to be used, install must run before load in the same process.
 */
package com.elnovex.utils.latest;

import android.content.Context;

import com.elnovex.resource.Res;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Library {
    /**
     * Minimum byte length for an existing copy to be reused instead of being copied again.
     */
    private static final int MIN_SO_FILE_LENGTH = 64;

    /**
     * Returns false unconditionally, with no check of the device.
     */
    public static boolean is64bits() {
        return false;
    }

    /**
     * The resource stream is opened before the try block and is closed in finally on every path.
     */
    public static void install(Context context, int rawId, String libName, int version) {
        InputStream input = context.getResources().openRawResource(rawId);
        File libFile = new File(context.getFilesDir(), libName + version + ".so");
        try {
            // A file under 64 bytes counts as absent or truncated and is rewritten. Because the
            // version is part of the file name, a new version always starts from a fresh copy.
            // The copy goes to a .tmp file renamed only when complete, so an interrupted copy
            // leaves no truncated library behind.
            if (libFile.length() < MIN_SO_FILE_LENGTH) {
                File tmpFile = new File(libFile.getPath() + ".tmp");
                IOUtils.copy(tmpFile, input);
                if (!tmpFile.renameTo(libFile)) {
                    throw new IOException("rename failed: " + tmpFile);
                }
            }
            // This line runs only when the file was already present or the copy and rename
            // succeeded. An IOException skips it, so load then falls back to loadLibrary.
            System.setProperty(getPropertyName(libName), libFile.getAbsolutePath());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(input);
        }
    }

    /**
     * The stream comes from Res and may be null. In that case nothing is copied.
     */
    public static void install(Context context, String path, String libName, int version) {
        File internalSoFile = new File(context.getFilesDir(), libName + version + ".so");
        if (internalSoFile.length() < MIN_SO_FILE_LENGTH) {
            InputStream input = Res.getInputStream(path, libName);
            if (input != null) {
                try {
                    File tmpFile = new File(internalSoFile.getPath() + ".tmp");
                    IOUtils.copy(tmpFile, input);
                    if (!tmpFile.renameTo(internalSoFile)) {
                        throw new IOException("rename failed: " + tmpFile);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (input != null)
                        IOUtils.closeQuietly(input);
                }
            }
        }
        // Unlike the raw-resource variant, this line sits outside the copy block. The property is
        // therefore set whether or not the copy ran or succeeded.
        System.setProperty(getPropertyName(libName), internalSoFile.getAbsolutePath());
    }

    /**
     * A property set by install gives an absolute path for System.load. Without it,
     * System.loadLibrary searches the app's native library directories for the plain name.
     */
    public static void load(String name) {
        String path = System.getProperty(getPropertyName(name));
        if (path != null) {
            System.load(path);
        } else {
            System.loadLibrary(name);
        }
    }

    private static String getPropertyName(String name) {
        return "com.elnovex.library." + name;
    }
}
