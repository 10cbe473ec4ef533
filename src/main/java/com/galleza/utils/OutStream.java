/*
 * Opens file output with parent directories created first, and writes a string array as one
 * serialized object.
 */
package com.galleza.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;

import timber.log.Timber;

public class OutStream {

    public static OutputStream streamFromFile(File path) throws FileNotFoundException {
        // The mkdirs result is ignored; a failure surfaces as FileNotFoundException on the next
        // line.
        path.getParentFile().mkdirs();
        return new FileOutputStream(path);
    }

    public static boolean fromStrings(OutputStream out, String[] strings) {
        ObjectOutputStream os = null;
        try {
            os = new ObjectOutputStream(out);
            os.writeObject(strings);
            return true;
        } catch (IOException e) {
            Timber.e(e);
        } finally {
            // Closing the ObjectOutputStream also closes the caller's stream.
            IOUtils.safeClose(os);
        }
        return false;
    }
}
