/*
 * Static helpers that read and write whole files as UTF-8 text, delete files, and copy or compare
 * bundled assets against files under the app's private files directory. Each method reports
 * failure through its return value, null or false, instead of throwing, so callers must check
 * results.
 */
package net.zalvovan.crash.impl;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

class FileUtil {
    public static String readFile(File file){
        // A missing file yields null, which callers can tell apart from an existing empty file,
        // which yields a zero-length string.
        if(file.exists() == false) {
            return null;
        }
        // Bytes are decoded as UTF-8 once read, so a character split across reads stays whole.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] readBuffer = new byte[1024];
        try (FileInputStream is =new FileInputStream(file)) {
            int readLen = -1;
            // read returns -1 only at end of stream. An I/O error ends the loop through the catch
            // below, so the string holds whatever bytes arrived before the failure.
            while( (readLen = is.read(readBuffer)) >= 0 ){
                buffer.write(readBuffer, 0, readLen);
            }
        } catch (Exception e) {
        }

        return new String(buffer.toByteArray(), StandardCharsets.UTF_8);
    }

    public static boolean writeJsonObject(File file, JSONObject json){
        return writeText(file, json.toString());
    }

    public static boolean writeJsonArray(File file, JSONArray json){
        return writeText(file, json.toString());
    }

    public static boolean writeText(File file, String text){
        // FileOutputStream without an append flag truncates an existing file, so the text replaces
        // earlier content. A missing parent directory makes the open fail, and the method returns
        // false.
        try (FileOutputStream os = new FileOutputStream(file)) {
            OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8");
            writer.write(text);
            // The writer itself is never closed, so this flush is what pushes its buffered
            // characters into os before try-with-resources closes the stream; without it the file
            // could be left short or empty.
            writer.flush();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean deleteFile(File file){
        // Returns false for null and for a file that does not exist, so false alone does not mean
        // a deletion failed.
        if(file==null || file.exists() == false) {
            return false;
        }

        return file.delete();
    }

    public static boolean isAssetSameAsFile(Context context, String assetName, String fileName) {

        byte[] readBuffer = new byte[1024];
        try {
            InputStream assetIs = context.getAssets().open(assetName);
            int readLen = -1;
            StringBuffer assetBuffer = new StringBuffer();
            while ((readLen = assetIs.read(readBuffer)) >= 0) {
                // Each chunk is decoded on its own with the platform default charset, and the
                // local file below is decoded the same way, so both texts are built alike.
                assetBuffer.append(new String(readBuffer, 0, readLen));
            }
            assetIs.close();

            File localFile = new File(context.getFilesDir(), fileName);
            StringBuffer localBuffer = new StringBuffer();
            // A missing local file leaves localBuffer with no characters, so the result is true
            // only when the asset also has none.
            if(localFile.exists()) {
                FileInputStream is = new FileInputStream(localFile);
                readLen = -1;
                while ((readLen = is.read(readBuffer)) >= 0) {
                    localBuffer.append(new String(readBuffer, 0, readLen));
                }
                is.close();
            }

            // The comparison ignores letter case, so contents that differ only in case count as
            // the same. Any exception, including a missing asset, gives false.
            if(assetBuffer.toString().equalsIgnoreCase(localBuffer.toString())) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyAssetToFile(Context context, String src, String dest){

        byte[] readBuffer = new byte[1024];
        try (InputStream assetIs = context.getAssets().open(src)) {

            File destFile = new File(context.getFilesDir(), dest);
            // Parent directories are created only when dest does not exist yet. An existing file
            // is truncated and overwritten.
            if(destFile.exists() == false) {
                destFile.getParentFile().mkdirs();
            }

            try (FileOutputStream os = new FileOutputStream(destFile)) {
                int readLen = -1;
                while( (readLen = assetIs.read(readBuffer)) >= 0){
                    os.write(readBuffer, 0, readLen);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean copyFile(File src, File dest){
        byte[] readBuffer = new byte[1024];
        try (InputStream in = new FileInputStream(src)) {

            if(dest.exists() == false) {
                dest.getParentFile().mkdirs();
            }

            try (FileOutputStream os = new FileOutputStream(dest)) {
                int readLen = -1;
                while( (readLen = in.read(readBuffer)) >= 0){
                    os.write(readBuffer, 0, readLen);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
