/*
 * Sends one HTTP request to an endpoint path under Globals' host and returns the reply body as a
 * string, encrypting request bodies and decrypting replies with AES for most endpoints.
 * makeServiceCall reads the session token, uuid and key from the "User" shared preferences, builds
 * the body, sends it as GET or POST with token and uuid headers, and on status 200 reads and,
 * where needed, decrypts the reply. A non-200 reply or an exception that reaches the outer
 * handlers returns the same JSON text with status 500. The call blocks on the network, so callers
 * run it off the main thread.
 */
package com.privavia.matecon;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

/**
 * Class for API Calls and getting its response
 */
public class ServiceHandler {
    /**
     * Static, so every instance and thread shares it; it holds the status of whichever call got a
     * response last, and stays 0 until one does.
     */
    public static int STATUS_CODE = 0;
    private String host;
    public SharedPreferences mySharedPreferences;

    public String makeServiceCall(Context context, String urls, String method) {
        // Makes the call with no request body.
        return this.makeServiceCall(context, urls, method, null);
    }

    /*
     * Making service call
     */
    public String makeServiceCall(Context context, String urls, String method, String data) {
        /*
         * Call API
         * response - response string
         */
        host = Globals.getInstance().host;

        // Token, uuid and key all come from the "User" preferences and are null if not yet saved.
        mySharedPreferences = context.getSharedPreferences("User", Context.MODE_PRIVATE);
        String token = mySharedPreferences.getString("token", null);
        String uuid = mySharedPreferences.getString("uuid", null);
        // A new IV for each call, sent beside the ciphertext as "tokenv"; AES-CBC needs it to be
        // 16 bytes, which this gives when each character encodes to one byte.
        String iv = Config.RandomString(16);
        // AES accepts these key bytes only if there are 16, 24 or 32 of them.
        String key = mySharedPreferences.getString("hash1",null);

        try {
            URL service_url = new URL(host+urls);
            HttpURLConnection con = (HttpURLConnection) service_url.openConnection();

            String Jdata = "";
            // These four endpoints send the caller's data unchanged; all others wrap it.
            if(urls.equals("checkLogin") || urls.equals("login") || urls.equals("uploadImage") || urls.equals("uploadMedia")) {
                //Data already JSON
                Jdata = data;
            }
            else {
                //Encrypting data --> data format  = {"data":"xxxx", "tokenv":"xxxx"}
                if(data!=null) {
                    // Sends {"data":"<hex ciphertext>", "tokenv":"<iv>"}; with null data the body
                    // stays the empty string.
                    Jdata = "{\"data\":\""+encrypt(data, iv, key)+"\", \"tokenv\":\""+iv+"\"}";
                }
            }

            if(Jdata!=null) {
                System.out.println("***************************************** URL: " + urls);
            }

            if (method == "GET") {
                con.setUseCaches(false);
                con.setAllowUserInteraction(false);
                con.setConnectTimeout(0); //set timeout to unlimited
                con.setReadTimeout(0);
                con.setRequestMethod("GET");
                con.setDoOutput(false);
                con.setRequestProperty("token", token);
                con.setRequestProperty("uuid", uuid);
                con.connect();
            }

            if (method == "POST") {
                // Output must be enabled before connect() so the body can be written.
                con.setDoOutput(true);
                con.setDoInput(true);
                con.setRequestProperty("Content-Type", "application/json");
                con.setRequestProperty("Accept", "application/json");
                con.setRequestProperty("Connection", "Keep-Alive");

                //Trying to solve the cache, Usage of fetched JSON from catche
                con.setRequestProperty ("Cache-Control", "no-cache");
                con.setRequestProperty("token", token);
                con.setRequestProperty("uuid", uuid);
                con.setRequestMethod(method);
                con.connect();
                OutputStream os = con.getOutputStream();
                BufferedWriter writer = new BufferedWriter(
                        new OutputStreamWriter(os, "UTF-8"), 2 * 1024 * 1024);
                writer.write(Jdata);
                writer.flush();
                writer.close();
                os.close();
            }

            // Reading the code sends the request if it has not been sent yet and waits for the
            // reply.
            STATUS_CODE = con.getResponseCode();
            if (STATUS_CODE == HttpURLConnection.HTTP_OK) {
                BufferedReader br = new BufferedReader(
                        new InputStreamReader(con.getInputStream()), 2 * 1024 * 1024);
                StringBuilder sbResponse = new StringBuilder();
                String line = null;
                // A read that breaks off fails the whole call, so no partial answer is used.
                try {
                    while ((line = br.readLine()) != null) {
                        sbResponse.append(line);
                    }
                } finally {
                    br.close();
                }

                String result = "";
                //Check where response decryption is necessary and do decryption.
                if(urls!="checkLogin" && urls!="login") {
                    // The reply must be JSON with "tokenv" and "data"; a missing key throws
                    // JSONException, which the outer catch turns into the status 500 text.
                    try {
                        JSONObject resdata = new JSONObject(sbResponse.toString());
                        String iv_res = resdata.getString("tokenv");
                        result = decrypt(resdata.getString("data"),iv_res,key);
                        System.out.println("******************************** Result - " + urls);
                        // The decrypted answer holds the member's data: it reaches the log only when
                        // this tag is switched on for debugging (adb shell setprop log.tag.ServiceHandler DEBUG).
                        if (Log.isLoggable("ServiceHandler", Log.DEBUG))
                            System.out.println(result);
                    }catch (IOException e) {
                        // An IOException here leaves result as the empty string, which is
                        // returned.
                        e.printStackTrace();
                    }
                }
                else
                    result = sbResponse.toString();
                return result;
            }
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        // org.json accepts single-quoted names, so callers parse this as status 500.
        return "{'status': 500}";
    }


    /**
     * Encryption of data.
     */
    private String encrypt(String text, String iv, String key) throws Exception {

        // The IV and key bytes come from the strings in the platform default charset.
        IvParameterSpec  ivspec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec  keyspec = new SecretKeySpec(key.getBytes(), "AES");

        byte[] encrypted = null;
        String Hex = null;

        // Null or empty text skips encryption and returns null.
        if(text != null && text.length()!=0) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
                // PKCS5 padding pads the plain text to a multiple of 16 bytes, e.g. 20 bytes
                // become 32.
                encrypted = cipher.doFinal(text.getBytes());
            }catch(NoSuchAlgorithmException e) {
                e.printStackTrace();

            }catch(NoSuchPaddingException e) {
                e.printStackTrace();
            }
            // The ciphertext is sent as lowercase hex, two characters per byte.
            Hex = bytesToHex(encrypted);
        }

        return Hex;
    }

    /**
     * Decryption of data.
     */
    private String decrypt(String code, String iv, String key) throws Exception {

        IvParameterSpec  ivspec = new IvParameterSpec(iv.getBytes());
        SecretKeySpec  keyspec = new SecretKeySpec(key.getBytes(), "AES");

        byte[] decrypted = null;
        String result = "";
        if(code != null && code.length()!=0) {
            try {
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
                // Flag 0 is Base64.DEFAULT, so the reply's data field is read as Base64 text.
                decrypted = cipher.doFinal(Base64.decode(code, 0));
            }catch(NoSuchAlgorithmException e) {
                e.printStackTrace();
            }catch(NoSuchPaddingException e) {
                e.printStackTrace();
            }

            // Null or empty code skips this and returns "".
            result = bytesToString(decrypted);

        }
        return result;
    }


    private String bytesToString(byte[] buffer) {
        // Decodes with the platform default charset.
        return new String(buffer);
    }

    private String bytesToHex(byte[] data) {
        if (data==null) {
            return null;
        }
        else {
            int len = data.length;
            String str = "";
            for (int i=0; i<len; i++) {
                // Masking with 0xFF makes bytes non-negative and bytes below 16 get a leading
                // zero, e.g. 10 gives "0a" and -1 gives "ff".
                if ((data[i]&0xFF)<16)
                    str = str + "0" + java.lang.Integer.toHexString(data[i]&0xFF);
                else
                    str = str + java.lang.Integer.toHexString(data[i]&0xFF);
            }
            return str;
        }
    }

    private byte[] hexToBytes(String str) {
        if (str==null) {
            return null;
        } else if (str.length() < 2) {
            return null;
        } else {
            // Reads two hex characters per byte, so "0aff" gives {10, -1}; an odd final character
            // is ignored.
            int len = str.length() / 2;
            byte[] buffer = new byte[len];
            for (int i=0; i<len; i++) {
                buffer[i] = (byte) Integer.parseInt(str.substring(i*2,i*2+2),16);
            }
            return buffer;
        }

    }

    private String padString( String source){
        char paddingChar = ' ';
        int size = 16;
        // Pads with spaces up to the next multiple of 16, e.g. length 3 gets 13 spaces; a length
        // already a multiple of 16 gets a full 16 more.
        int x = source.length() % size;
        int padLength = size - x;

        for (int i = 0; i < padLength; i++)
        {
            source += paddingChar;
        }

        return source;
    }

}
