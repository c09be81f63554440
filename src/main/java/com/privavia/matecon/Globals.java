/*
 * Holds the server addresses and the formatting helpers in one lazily created instance reached
 * through getInstance. All three addresses are built from one server value, read once when the
 * class loads. Each date helper parses a fixed input pattern and reformats the result with an
 * output pattern. On any parse or pattern failure, a helper prints the stack trace and returns the
 * input text. roundCornerImage only reads the bitmap it is given and returns a new one.
 */
package com.privavia.matecon;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Globals {

    // The system property matecon.server (host[:port]) points the three addresses at another server.
    private static final String server = System.getProperty("matecon.server", "203.0.113.10");
    public String host = "http://" + server + "/api/";
    public String host_public = "http://" + server + "/public";
    public String websoc = "ws://" + server.split(":")[0] + ":8182";

    public String dateFormat(String unformattedDate, int type){
        String formattedDate = unformattedDate;

        SimpleDateFormat formatter = null;
        SimpleDateFormat requiredFormatter;

        if(type == 1){
            // The fixed +0530 offset lets the Z pattern parse the zone-less text, and the result
            // is then shown in the device's zone.
            unformattedDate = unformattedDate + "+0530";
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        }else if(type == 2){
            // Date.toString()'s form: a 24-hour clock and English names, whatever the device's language.
            formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);
        }

        // Any type other than 1 or 2 leaves formatter null, and the exception that follows lands
        // in the catch, so the input comes back unchanged.
        try {
            Date date = formatter.parse(unformattedDate);
            // Unlike the type 2 parser, this output uses the device locale, so month names and
            // AM/PM follow its language; 14:05 prints as 02:05 PM.
            requiredFormatter = new SimpleDateFormat("MMM dd, yyyy hh:mm a");
            requiredFormatter.setTimeZone(TimeZone.getDefault());
            formattedDate = requiredFormatter.format(date);
        }

        catch(Exception e) {
            // formattedDate still holds the text as given, without the zone added for parsing.
            e.printStackTrace();
        }

        return formattedDate;
    }

    public String serverDate(String date, String format){
        String formattedDate = date;

        // Only a date with no time is parsed, and an invalid caller pattern is caught the same way
        // as a parse failure.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        try {
            Date newDate = formatter.parse(date);
            SimpleDateFormat requiredFormatter = new SimpleDateFormat(format);
            formattedDate = requiredFormatter.format(newDate);
        }

        catch(Exception e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public String getFormatDate(String dateTime){
        // Same parse as dateFormat type 1, but the output drops the time of day.
        String date = dateTime + "+0530";

        String formattedDate = date;
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        try {
            Date testDate = formatter.parse(date);
            SimpleDateFormat newFormat = new SimpleDateFormat("MMM dd, yyyy");
            newFormat.setTimeZone(TimeZone.getDefault());
            formattedDate = newFormat.format(testDate);
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        return formattedDate;
    }

    public String dateCustom(String date, String dateFormat){
        String formattedDate = date;

        // Reverses the text of Date.toString() into the caller's pattern, so the input must use
        // English day and month names.
        SimpleDateFormat formatter = new SimpleDateFormat("EEE MMM dd HH:mm:ss z yyyy", Locale.US);

        try {
            Date newDate = formatter.parse(date);
            SimpleDateFormat requiredFormatter = new SimpleDateFormat(dateFormat);
            formattedDate = requiredFormatter.format(newDate);
        }

        catch(Exception e) {
            e.printStackTrace();
        }

        return formattedDate;
    }

    public Bitmap roundCornerImage(Bitmap raw, float round) {
        int width = raw.getWidth();
        int height = raw.getHeight();
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Starts fully transparent so pixels outside the rounded shape stay see-through.
        canvas.drawARGB(0, 0, 0, 0);
        final int color = Color.parseColor("#000000");
        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(color);

        final Rect rect = new Rect(0, 0, width, height);
        final RectF rectF = new RectF(rect);

        canvas.drawRoundRect(rectF, round, round, paint);
        // SRC_IN keeps the source bitmap only where the rounded rectangle already painted alpha,
        // clipping the image to that shape; round is the corner radius in pixels on both axes.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(raw, rect, rect, paint);
        return result;
    }

    private static Globals instance = null;

    private Globals(){}

    /**
     * Synchronized so two threads calling it at once cannot create two instances.
     */
    public static synchronized Globals getInstance() {
        if (instance == null)
            instance = new Globals();
        return instance;
    }

}
