/*
 * Fetches a URL over HttpURLConnection with 15-second connect and read timeouts and decodes the
 * body into a Bitmap. It returns null on any exception and always disconnects in the finally
 * block.
 */
package com.privavia.matecon;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads an image and decodes it. Call it off the main thread.
 */
public class getImageBitmap {

    /**
     * The decoded bitmap, or null when the download or the decoding fails.
     */
    public Bitmap getImageBitmapFromUrl(String url) {
        HttpURLConnection con = null;
        try {
            con = (HttpURLConnection) new URL(url).openConnection();
            con.setConnectTimeout(15000);
            con.setReadTimeout(15000);
            con.setDoInput(true);
            // Only a 200 answer is decoded; any other status returns null before the body is read.
            if (con.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            InputStream in = con.getInputStream();
            // decodeStream gives null for data that is not an image, and that null is returned as
            // is.
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            in.close();
            return bitmap;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (con != null)
                con.disconnect();
        }
    }
}
