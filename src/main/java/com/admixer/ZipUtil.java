/*
 * Reads entries from a ZipFile or from the app's assets. extractInputStream is the shared entry
 * opener; extractBitmap decodes its stream and closes it, while the zip overload of
 * extractScriptFile reads it whole into a String. The zip-based methods report a missing entry or
 * failure as null, whereas the asset overload returns an empty string when opening or reading
 * fails.
 */
package com.admixer;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtil {
    /**
     * Returns null when the entry is absent or when opening it throws; otherwise the caller
     * receives an open stream and must close it.
     */
    public static InputStream extractInputStream(ZipFile zip, String zipPath) {
        ZipEntry entry = zip.getEntry(zipPath);
        if (entry == null)
            return null;
        try {
            return zip.getInputStream(entry);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Bitmap extractBitmap(ZipFile zip, String zipPath) {
        InputStream stream = extractInputStream(zip, zipPath);
        if (stream == null)
            return null;
        // decodeStream yields null for data it cannot decode; an error on close is ignored, and
        // the bitmap is still returned.
        Bitmap bitmap = BitmapFactory.decodeStream(stream);
        try {
            stream.close();
        } catch (IOException e) {
        }
        return bitmap;
    }
    
    /**
     * Reads the whole entry in 1 KB chunks and closes it; if a read fails, null is returned.
     * Bytes are decoded with the platform default charset.
     */
    public static String extractScriptFile(ZipFile zip, String zipPath) {
        InputStream stream = extractInputStream(zip, zipPath);
        if (stream == null)
            return null;
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int readCount = 0;
        try {
            while ((readCount = stream.read(buffer)) > 0) {
                out.write(buffer, 0, readCount);
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        
        return out.toString(); 
    }
    
    /**
     * Reads the asset whole in 1 KB chunks and decodes it with the platform default charset.
     */
    public static String extractScriptFile(Context context, String assetPath) {
        AssetManager assets = context.getResources().getAssets();
        InputStream stream;
        try {
            stream = assets.open(assetPath);
            if (stream == null)
                return null;
        } catch (IOException e1) {
            // The zip overload returns null for an absent entry, but this one returns an empty
            // string when open throws, so callers that use both must test for both.
            return ""; 
        }
        
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int readCount = 0;
        try {
            // The loop stops at the first read that returns 0 or less; a failed read returns an
            // empty string, as a missing asset does.
            while ((readCount = stream.read(buffer)) > 0) {
                out.write(buffer, 0, readCount);
            }
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
        
        return out.toString(); 
    }
}
