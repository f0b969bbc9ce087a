/*
 * Static file helpers for theme folders: a size-limited bitmap decoder, Java serialization of one
 * object to and from a file, a flat zip of a folder's files, and a converter from an absolute
 * timestamp to relative text. The methods share no state, and each opens and closes its own
 * streams.
 */
package com.prisanex.fourd.hd;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.format.DateUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * File helpers of the theme folders: layer images, the serialized data file and zips.
 */
public class BitmapLoader {

    /**
     * Decodes the image at path, halving it while both sides stay at or above size; size 0 keeps
     * the full resolution. Opaque images (the back layer) are decoded without alpha.
     */
    public static Bitmap decodeBitmap(Context context, String path, int size, boolean opaque) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = opaque ? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888;
        if (size > 0) {
            // The first pass only reads outWidth and outHeight into options and allocates no
            // pixels.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, options);
            int sampleSize = 1;
            // Doubling stops once halving again would drop either side below size; e.g. 4000x3000
            // with size 1080 gives sample 2, because 4000/4 = 1000 falls short, so the bitmap
            // comes out 2000x1500.
            while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
                sampleSize *= 2;
            }
            options.inSampleSize = sampleSize;
            // This must be reset, or the second decode would again return only bounds and no
            // bitmap.
            options.inJustDecodeBounds = false;
        }
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Writes a theme's data (a SearchResult) to path.
     */
    public static void saveObject(Object object, String path) throws IOException {
        // The object graph must be Serializable; try-with-resources closes the file even when
        // writing throws.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path))) {
            out.writeObject(object);
        }
    }

    /**
     * Reads back what saveObject wrote.
     */
    public static Object loadObject(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path))) {
            return in.readObject();
        }
    }

    /**
     * Zips the files of folder into zipPath; with includeFolderName the entries sit under the
     * folder's name, e.g. "42/back.jpg" instead of "back.jpg".
     */
    public static void zipFolder(String folder, String zipPath, boolean includeFolderName) throws IOException {
        File source = new File(folder);
        String prefix = includeFolderName ? source.getName() + "/" : "";
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (File file : source.listFiles()) {
                // Subfolders are skipped rather than recursed into, so only files directly inside
                // folder are zipped.
                if (!file.isFile()) continue;
                zip.putNextEntry(new ZipEntry(prefix + file.getName()));
                try (FileInputStream in = new FileInputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        zip.write(buffer, 0, count);
                    }
                }
                zip.closeEntry();
            }
        }
    }

    /**
     * Turns the feed's "yyyy-MM-dd HH:mm:ss" time into a relative one such as "3 days ago";
     * other text is shown as it is.
     */
    public static String formatTimeAgo(String time) {
        try {
            // Parsing in Locale.US keeps the digits and separators independent of the device
            // language, and the time is read in the device's default time zone. Text that does not
            // match throws ParseException and is returned unchanged.
            long then = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(time).getTime();
            return DateUtils.getRelativeTimeSpanString(then, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS).toString();
        } catch (ParseException e) {
            return time;
        }
    }
}
