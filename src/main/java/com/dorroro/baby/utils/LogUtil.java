/*
 * Writes debug messages to logcat and, when external storage is mounted, appends them to
 * baby/baby.log under the external storage directory. log(Object) passes through log(String,
 * Object) with the tag "Baby", and logErr turns a stack trace into text before taking the same
 * path, so every file write goes through saveToSDCard. clearLog deletes that same file.
 */
package com.dorroro.baby.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtil {


    /**
     * When false, log and logErr do nothing at all, including the file write.
     */
    public static boolean isDebug = true;

    public static void log(Object desc) {
        log("Baby", desc.toString());
    }

    public static void log(String tag, Object desc) {
        if (isDebug) {
            Log.d(tag, desc.toString());
            // Each file line is the tag, the getDate() timestamp to the millisecond, and then the
            // message, separated by "  :".
            saveToSDCard(tag + "  :" + getDate() + "  :" + desc.toString());
        }
    }

    public static void logErr(Throwable e) {
        if (isDebug) {
            Writer w = new StringWriter();
            PrintWriter p = new PrintWriter(w);
            e.printStackTrace(p);
            log("Exception:"+w.toString());
            p.close();
        }
    }

    private static String getDate() {
        SimpleDateFormat sdr = new SimpleDateFormat("MM-dd HH:mm:ss.SSS");
        return sdr.format(new Date());
    }

    // 将数据存放在sd卡上
    private static void saveToSDCard(String content) {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                String fixName = Environment.getExternalStorageDirectory() + "/baby/baby.log";
                File f = new File(fixName);
                // The parent folder is created first so that createNewFile does not fail on a
                // missing directory.
                if(!f.exists() || f.isDirectory()) {
                    f.getParentFile().mkdirs();
                    f.createNewFile();
                }
                // Opened in append mode, so each call adds one line and older entries stay until
                // clearLog deletes the file.
                FileWriter fw = new FileWriter(fixName, true);
                fw.write(content + "\n");
                fw.close();

            }
        } catch(IOException ioe) {
            // I/O failures are printed and swallowed, so a failed file write does not stop the
            // caller.
            ioe.printStackTrace();
        }
    }

    public static void clearLog() {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            String fixName = Environment.getExternalStorageDirectory() + "/baby/baby.log";
            File f = new File(fixName);

            if(f.exists()) {
                f.delete();
            }
        }
    }

}
