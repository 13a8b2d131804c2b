package com.altero.pugpig.util;

import com.altero.pugpigbolt.util.FileUtils;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/** Byte array helpers after NSData. */
public class DataUtils {

    /** Reads the whole resource synchronously (a bundled file:///android_asset/ one from the assets); null if it can't be read. */
    public static byte[] dataWithContentsOfURL(URL url) {
        if (url == null)
            return null;
        try {
            InputStream input = FileManager.inputStreamWithURL(url);
            return input != null ? dataWithContentsOfStream(input) : null;
        } catch (IOException e) {
            return null;
        }
    }

    public static byte[] dataWithContentsOfFile(String path) {
        if (path == null)
            return null;
        try {
            return dataWithContentsOfStream(new FileInputStream(path));
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads the stream to its end and closes it. */
    public static byte[] dataWithContentsOfStream(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
            return output.toByteArray();
        } finally {
            input.close();
        }
    }

    public static boolean writeToFile(byte[] data, String path) {
        return FileUtils.writeToFile(data, path);
    }

    /** Only file URLs can be written. */
    public static boolean writeToURL(byte[] data, URL url) {
        return url != null && "file".equals(url.getProtocol()) && writeToFile(data, url.getPath());
    }

    public static byte[] dataWithFloat(float value) {
        return ByteBuffer.allocate(4).putFloat(value).array();
    }

    /** The float that dataWithFloat wrote, or 0 if there is none. */
    public static float floatFromData(byte[] data) {
        return data != null && data.length >= 4 ? ByteBuffer.wrap(data).getFloat() : 0.0f;
    }

    public static byte[] MD5Digest(byte[] data) {
        return digest("MD5", data);
    }

    public static byte[] SHA256Digest(byte[] data) {
        return digest("SHA-256", data);
    }

    private static byte[] digest(String algorithm, byte[] data) {
        try {
            return MessageDigest.getInstance(algorithm).digest(data);
        } catch (NoSuchAlgorithmException e) {
            // every Java platform must have MD5 and SHA-256
            throw new Error(e);
        }
    }
}
