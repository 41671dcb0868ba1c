/*
 * Stores a Bitmap's raw pixels in a file behind a 24-byte header (four signature bytes, then five
 * big-endian ints) and restores it. save builds a Header from the bitmap, copies the pixels into a
 * heap buffer and writes the header followed by the pixels. load reads the header, maps the stored
 * ordinal back to a Bitmap.Config, reads exactly byteCount bytes and copies them into a new bitmap
 * of the stored size. readHeader, exists and readSize read only the header and compare its
 * signature with magic. Because the config is stored as an enum ordinal, files depend on the
 * declaration order of Bitmap.Config.
 */
package com.ixneren.common.android.bitmapfile;

import android.graphics.Bitmap;
import android.graphics.Point;

import com.ixneren.common.android.ErrorReporter;
import com.ixneren.common.android.AppLog;
import com.ixneren.common.android.BitmapHelper;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Locale;

/** Raw bitmap pixel file with a small header (magic, version, size, dimensions, config) */

public class BitmapFile {
    private static final String logTag = BitmapFile.class.getSimpleName();

    /**
     * Four ASCII bytes read as one big-endian int, which equals what Header.read returns for the
     * four bytes that write puts down with writeBytes.
     */
    private static final int magic = ByteBuffer.wrap("SRBF".getBytes()).
            getInt();


    public static void save(String filename, Bitmap bitmap) throws IOException{
        Header header = new Header(bitmap); //includes width, height, depth, etc.

        AppLog.log(logTag, "Saving " + header.byteCount + " bytes, to: " + filename);

        // The buffer is sized to the header's byte count, and copyPixelsToBuffer throws if it
        // cannot hold every pixel.
        ByteBuffer byteBuffer = ByteBuffer.allocate(header.byteCount);
        bitmap.copyPixelsToBuffer(byteBuffer);

        DataOutputStream out = new DataOutputStream(new FileOutputStream(filename));
        try {
            header.write(out);

            out.write(byteBuffer.array()); /* bitmap data */
        } finally {
            out.close();
        }
    }


    public static Bitmap load(String filename) throws IOException{
        AppLog.log(logTag, "Loading " + filename);


        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(filename));
            Header header = Header.read(in); /* header */

            // The ordinal indexes values() directly, so an ordinal outside the enum's range throws
            // ArrayIndexOutOfBoundsException.
            Bitmap.Config config = Bitmap.Config.values()[header.configOrdinal];

            ErrorReporter.getInstance().log(String.format(Locale.ENGLISH, "meta-data: byte count: %d dimensions: %dx%d config: %s", header.byteCount, header.width, header.height, config.name()));

            byte[] data = new byte[header.byteCount];
            // readFully throws EOFException if the file holds fewer pixel bytes than the header
            // claims.
            in.readFully(data, 0 /* dest offset */, header.byteCount);

            ByteBuffer byteBuffer = ByteBuffer.wrap(data);
            Bitmap bitmap = Bitmap.createBitmap(header.width, header.height, config);

            bitmap.copyPixelsFromBuffer(byteBuffer);

            return bitmap;

        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    //do nothing
                }
            }
        }
    }

    public static boolean exists(String filename) throws IOException {
        Header header = readHeader(filename);
        return header != null;
    }

    static Header readHeader(String filename) throws IOException {
        DataInputStream in = null;
        try {
            in = new DataInputStream(new FileInputStream(filename));
            Header h = Header.read(in);
            // A signature mismatch returns null, so exists reports false, while a missing or
            // too-short file ends up in the catch and throws.
            if (h.signature != magic) {
                return null;
            }
            return h;
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            if (in != null) {
                in.close();
            }
        }
    }

    /**
     * Gets the dimensions from the header alone, without reading the pixel data.
     */
    public static Point readSize(String filename) throws IOException {
        Header h = readHeader(filename);
        if (h==null) {
            throw new IOException("Failed loading header for: " + filename);
        }

        return new Point(h.width, h.height);
    }

    static class Header {
        int signature;
        int version;
        int byteCount;
        int width;
        int height;
        int configOrdinal;

        Header(Bitmap bitmap) {
            signature = magic;
            version = 1;

            byteCount = BitmapHelper.getByteCount(bitmap);
            width = bitmap.getWidth();
            height = bitmap.getHeight();
            configOrdinal = bitmap.getConfig().ordinal();
        }

        private Header(int signature, int version, int byteCount, int width, int height, int configOrdinal) {
            this.signature = signature;
            this.version = version;
            this.byteCount = byteCount;
            this.width = width;
            this.height = height;
            this.configOrdinal = configOrdinal;
        }

        /**
         * The signature and version are written as literals rather than from the fields, and the
         * field order must match the argument order in read.
         */
        void write(DataOutputStream out) throws IOException {
            out.writeBytes("SRBF");
            out.writeInt(1);
            out.writeInt(byteCount);
            out.writeInt(width);
            out.writeInt(height);
            out.writeInt(configOrdinal);
        }

        /**
         * Java evaluates arguments left to right, so the six readInt calls fill signature,
         * version, byteCount, width, height and configOrdinal in file order.
         */
        static Header read(DataInputStream in) throws IOException {
            return new Header(
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt(),
                    in.readInt());
        }
    }

}
