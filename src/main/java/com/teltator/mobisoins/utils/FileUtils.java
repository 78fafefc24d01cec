/*
 * File helpers for the app's storage: clearing the files and cache directories, locating and
 * sizing the logcat trace file, reading a whole file into memory, copying a stream to a file, and
 * loading dev.properties from assets to get a development IP. AppUtils calls the package-private
 * clearing methods and the log path helpers. Most failures are caught and dropped, so callers
 * check the returned File or null rather than relying on exceptions.
 */
package com.teltator.mobisoins.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import com.teltator.mobisoins.TeltatorApplication;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.DecimalFormat;
import java.util.Properties;

public final class FileUtils {

     /**
      * Picks the unit from the base-1024 logarithm. 1536 gives a logarithm of about 1.06, so unit
      * 1 and "1.5 Ko". Zero or negative sizes give "0 octet".
      */
     private static String formatFileSize(long size) {
        if (size <= 0) {
            return "0 octet";
        }
        String[] units = new String[] {"octets", "Ko", "Mo", "Go", "To" };
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#")
                .format(size / Math.pow(1024, digitGroups))
                + " " + units[digitGroups];
    }


    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Deletes what lies inside whichever files directory getFilesDirectory chooses, external or
     * internal.
     */
    static void clearFilesDirectory(Context caller) {
        File files = getFilesDirectory(caller);
        if (files != null) {
            deleteChildren(files);
        }
    }

    static void clearCacheDirectories(Context caller) {
        if (caller == null) {
            return;
        }
        try {
            // getExternalCacheDir() can be null when external storage is unavailable.
            // deleteRecursively then returns false without throwing, and both results are ignored.
            deleteRecursively(caller.getCacheDir());
            deleteRecursively(caller.getExternalCacheDir());
        } catch (Exception e) {
            e.getMessage();
        }
    }

    private static void deleteChildren(File parentDir) {
        if ((parentDir != null) && parentDir.isDirectory()) {
            for (File child : parentDir.listFiles()) {
                FileUtils.deleteRecursively(child);
            }
        }
    }

    // Deletes all files below a directory; the directories themselves are kept
    public static boolean deleteRecursively(File resource) {
        if (resource == null) {
            return false;
        }
        if (resource.isDirectory()) {
            // Stops at the first child that fails and returns false, leaving the later children in
            // place.
            for (String child : resource.list()) {
                if(!deleteRecursively(new File(resource, child))) {
                    return false;
                }
            }
            return true;
        }
        return resource.delete();
    }

    /**
     * Prefers the app-specific external files directory when storage is mounted. Falls back to
     * internal storage when storage is not mounted or that directory is null.
     */
    public static File getFilesDirectory(Context caller) {
        File file = null;
        boolean filesFound = false;
        if (isExternalStorageMounted()) {
            file = caller.getExternalFilesDir(null);
            filesFound = file != null;

        }
        if (!filesFound) {
            file = caller.getFilesDir();
        }

        return file != null ? file : null;
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    public static File createFile(String path) {
        File f = new File(path);
        try {
            if (!f.exists()) {
                if (!f.createNewFile()) {
                    new StringBuilder().append("File ").append(path).append("not created");
                }
            }
        } catch (IOException e) {
        }
        return f;
    }

    public static String getLogFilePath() {
        File file = new File(Environment.getExternalStorageDirectory() +
                "/" + StringUtils.capitalize("MOBISOINS"));

        // mkdir creates only the last directory level.
        if (!file.exists()) {
            file.mkdir();
        }

        // isProduction("production") is true, so the file is named mobisoins_traces.log inside the
        // folder built above.
        return String.format("%s/%s_%s.log", file.getAbsolutePath(),
                (AppUtils.isProduction("production") ? "MOBISOINS" : "MOBISOINS" + "_" + "production").toLowerCase(),
                "traces");
    }

    /**
     * createFile makes the file exist first, so a missing log reports "0 octet".
     */
    public static String getLogFileSize() {
        File file = createFile(getLogFilePath());
        return formatFileSize(file.exists() ? file.length() : 0);
    }

    public static byte[] readFileBytes(File file) throws IOException {

        RandomAccessFile f = new RandomAccessFile(file, "r");
        try {
            long longLength = f.length();
            // Casting to int and comparing with the original length catches files too large for a
            // single array.
            int length = (int) longLength;
            if (length != longLength)
                throw new IOException("File size >= 2 GB");

            byte[] data = new byte[length];
            f.readFully(data);

            return data;
        } finally {
            f.close();
        }
    }

    public static File writeStreamToFile(InputStream input, String sourcePath, String targetFilename) throws IOException {
        File outputFile = new File(sourcePath, targetFilename);
        try {
            OutputStream output = new FileOutputStream(outputFile);
            try {
                int read = 0;
                byte[] bytes = new byte[1024];

                // Copies in 1 KB chunks until read returns -1. input is closed in every case. A
                // FileNotFoundException for the target is swallowed and the unwritten File is
                // still returned, while other IOExceptions propagate.
                while ((read = input.read(bytes)) != -1) {
                    output.write(bytes, 0, read);
                }
                output.flush();
            } finally {
                output.close();
            }
        } catch (FileNotFoundException e) {
            e.getMessage();
        } finally {
            input.close();
        }

        return outputFile;
    }

    /**
     * Returns null when the asset is missing or unreadable, and posts a notification about it only
     * in dev mode.
     */
    public static Properties loadDevProperties(Context context) {
        Properties popriete = new Properties();
        try {
            InputStream in = context.getApplicationContext()
                    .getAssets()
                    .open("dev.properties");
            try {
                popriete.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            popriete = null;
            if (TeltatorApplication.isDevMode()) {
                AppUtils.sendNotification(context, "Fichier \"dev.properties\" introuvable", false);
            }
        }

        return popriete;
    }

    public static String getDevIp(Context context) {
        String devIP = "127.0.0.1";
        if (loadDevProperties(context) != null) {
            devIP = loadDevProperties(context).getProperty("dev.ip");
            devIP = (!TextUtils.isEmpty(devIP)) ? devIP : "127.0.0.1";
        }
        return devIP;
    }
}
