/*
 * Static helpers that read a whole text from the class path, the app's assets or a file as UTF-8,
 * write bytes to a file, and close streams without throwing. Every read ends in readText, which
 * drains the stream into memory and closes it. Callers therefore hand over the stream and must not
 * use it afterwards.
 */
package com.valtavel.mocr.util;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtils {

    public static String readTextFromClassPath(ClassLoader classLoader, String name) throws IOException {
        InputStream in = classLoader.getResourceAsStream(name);
        // getResourceAsStream reports a missing resource as null. That null becomes a
        // FileNotFoundException naming the resource.
        if (null == in)
            throw new FileNotFoundException(name);
        return readText(in);
    }

    public static String readTextFromAsset(AssetManager assets, String name) throws IOException {
        return readText(assets.open(name));
    }

    /**
     * Returns "" when the file does not exist.
     */
    public static String readTextFromFile(String fileName) throws IOException {
        if (!new File(fileName).isFile())
            return "";
        return readText(new FileInputStream(fileName));
    }

    public static void writeToFile(byte[] data, String fileName) throws IOException {
        FileOutputStream out = new FileOutputStream(fileName);
        try {
            out.write(data);
        } finally {
            // The stream is closed even when write fails. A failed close is only printed, so the
            // write's own IOException is the one that propagates.
            closeQuiet(out);
        }
    }

    public static void closeQuiet(Closeable closeable) {
        if (null == closeable)
            return;
        try {
            closeable.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String readText(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 only at the end of the stream. Only the bytes filled in each pass
            // are copied.
            while ((length = in.read(buffer)) != -1) {
                out.write(buffer, 0, length);
            }
            return out.toString("UTF-8");
        } finally {
            // The stream is closed here on success and on failure, so none of the public read
            // methods close it themselves.
            closeQuiet(in);
        }
    }
}
