/*
 * Provides static logging that mirrors messages to logcat and appends them to a daily text file in
 * a .AOE/log folder under external storage. Each public method formats the message as
 * [subTag]:msg, prints it to logcat when enabled, and calls submitLog, which queues a task on a
 * single daemon thread. That thread runs writeLogToFile, so file writes happen one at a time in
 * submission order. init sets the tag and sdcard flag that are read each time a file name is
 * built. setDebug and processError can clear the enabled flag, which stops both outputs except for
 * mustPrint.
 */
package com.cmcc.aoe.util;

import android.content.Context;
import android.text.TextUtils;
import android.text.format.Time;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class Log {
    public static final boolean DBG = true;
    public static final boolean SDCARD_DBG = true;
    /**
     * Package name set by init. While empty, file names use the process id instead.
     */
    private static String tag = "";
    /**
     * Gates logcat output and file queueing for every method except mustPrint. setDebug and
     * processError change it.
     */
    private static boolean enabled = true;
    /**
     * Only picks the _S_ or _C_ marker in the file name. The folder stays the same.
     */
    private static boolean sdcardEnabled = false;
    /**
     * Zero means processError has no pending first error to compare against.
     */
    private static long lastErrorTime = 0;

    public static boolean isDebugOpen(){
        return enabled;
    }

    public static void setDebug(boolean debug){
        String adebug = "AOELog";
        android.util.Log.i(adebug, "SetDebug ="+debug);
        enabled = debug;
    }

    /**
     * A null context keeps the previous tag but still updates the sdcard flag.
     */
    public static void init(Context context,boolean sdcard) {
        if(context != null){
            tag = context.getPackageName();
        }
        sdcardEnabled = sdcard;
    }

    private Log() {
        // Ensure non-instantiability.
    }
    public static SimpleDateFormat format_SSS=new SimpleDateFormat("yyyy-MM-dd  HH:mm:ss.SSS");

    /**
     * Still dropped entirely while enabled is false, because submitLog checks the flag.
     */
    public final static void showTestInfo(String subTag, String msg) {
        //不打印到logcat，仅写入日志文件
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);
    }

    public final static void e(String subTag, String msg) {
        if (enabled) {
            android.util.Log.e("AOE", formatMessage(subTag, msg));
        }
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);
    }


    /**
     * Writes under the AOE_TEST file tag instead of AOE. Only the throwable's message is appended
     * to the file line, as ", Error:" plus the message, not its stack trace.
     */
    public final static void e(String subTag, String msg, Throwable tr) {
        if (enabled) {
            android.util.Log.e("AOE", formatMessage(subTag, msg), tr);
        }
        String aoeTest = "AOE_TEST";
        submitLog(aoeTest, formatMessage(subTag, msg), System.currentTimeMillis(), tr);

    }


    public final static void w(String subTag, String msg) {
        if (enabled) {
            android.util.Log.w("AOE", formatMessage(subTag, msg));
        }
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);

    }

    public final static void i(String subTag, String msg) {
        if (enabled) {
            android.util.Log.i("AOE", formatMessage(subTag, msg));
        }
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);

    }


    public final static void d(String subTag, String msg) {
        if(enabled){
            android.util.Log.d("AOE", formatMessage(subTag, msg));
        }
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);
    }

    //无论是否开启调试都打印并写入文件
    public final static void mustPrint(String subTag, String msg){
        // Skips submitLog's enabled check and queues the raw msg with subTag as the file tag. The
        // file line therefore reads [subTag]msg rather than [AOE][subTag]:msg.
        android.util.Log.d("AOE", formatMessage(subTag, msg));
        if(executor != null) {
            executor.submit(createLogTask(subTag,msg,System.currentTimeMillis(),null));
        }else{
            android.util.Log.d("AOE", "executor null");
        }
    }

    public final static void v(String subTag, String msg){
        if (enabled) {
            android.util.Log.v("AOE", formatMessage(subTag, msg));
        }
        submitLog("AOE", formatMessage(subTag, msg), System.currentTimeMillis(),null);
    }

    /**
     * For example, formatMessage("Net", "ok") returns "[Net]:ok".
     */
    private static String formatMessage(String subTag, String msg) {
        StringBuilder sb = new StringBuilder();
        sb.append("[");
        sb.append(subTag);
        sb.append("]:");
        sb.append(msg);
        return sb.toString();
    }


    /**
     * One daemon thread serializes all file writes, and being a daemon it does not keep the
     * process alive. Entries queued at exit may be lost.
     */
    private static ExecutorService executor = Executors.newSingleThreadExecutor(
            new ThreadFactory() {
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "AOE Demo log Processor");
                    t.setDaemon(true);
                    return t;
                }
            });


    //日志存储到文件的任务
    private static Runnable createLogTask(final String tag,final String msg, final long time,final Throwable th){
        // The throwable is not used in the task; submitLog has already folded its message into
        // msg.
        return new Runnable() {
            @Override
            public void run() {
                writeLogToFile(tag,msg,time);
            }
        };
    }

    /**
     * The time is captured by the caller when the log call is made. The file line therefore shows
     * that moment, not when the thread writes it.
     */
    private static void submitLog(final String tag,final String message,final long time,final Throwable th){
        if(executor != null && enabled) {
            String logmsg;
            if(th != null){
                logmsg = message + ", Error:"+th.getMessage();
            }else{
                logmsg = message;
            }
            executor.submit(createLogTask(tag,logmsg,time,null));
        }
    }

    /**
     * Touched only by writeLogToFile on the log thread and by finalize. Both writers are null
     * between entries because the finally block clears them.
     */
    private static FileWriter fileWriter = null;
    private static BufferedWriter bufferedWriter = null;
    private static Time time =  new Time();
    /**
     * Opens the day's file in append mode, writes one line and closes it again. With tag
     * com.example.app and sdcard off, the name is AOELog.<yyyyMMdd>_C_com.example.app.txt. With no
     * tag and pid 1234, it is AOELog.<yyyyMMdd>_C__p1234.txt. If external storage is unavailable,
     * the line is dropped.
     */
    private static void writeLogToFile(final String tag,final String msg, final long time){
        try {
            Date nowtime = new Date();
            String time_str = AoeUtil.formatDate(nowtime, "yyyyMMdd");
            // Because the writers are cleared after every entry, this branch runs each time. The
            // name is recomputed, so entries after midnight go to a new file.
            if(fileWriter == null) {
                File externalDir = DeviceUtil.getExternalStorageDir();
                if(externalDir != null) {
                    File filedir = new File(externalDir, "/.AOE" + "/log");
                    if (!filedir.exists()) {
                        filedir.mkdirs();
                    }
                    int pid = android.os.Process.myPid();
                    StringBuilder fileName = new StringBuilder();

                    String tag_name = null;
                    if(!TextUtils.isEmpty(Log.tag)){
                        tag_name = Log.tag;
                        fileName.append(time_str);
                        fileName.append(!sdcardEnabled?"_C_":"_S_");
                        fileName.append(tag_name);
                    }else{
                        fileName.append(time_str);
                        fileName.append(!sdcardEnabled?"_C_":"_S_");
                        fileName.append("_p");
                        fileName.append(pid);
                    }

                    String AoeName = "AOELog";

                    File filePath = new File(filedir, AoeName+'.' + fileName + ".txt");
                    // Old files are pruned only when a file name is first created, so cleanup runs
                    // once per new daily file.
                    if (!filePath.exists()) {
                        deleteOldLogFiles(filedir);
                        android.util.Log.d("AOE", "Create Log File");
                        filePath.createNewFile();
                    }
                    fileWriter = new FileWriter(filePath, true);
                    bufferedWriter = new BufferedWriter(fileWriter);
                }
            }

            if(fileWriter != null && bufferedWriter != null) {
                String formatString = format_SSS.format(new Date(time));
                // The output line looks like "2-digit date/time with milliseconds [AOE][Net]:ok",
                // with no space between the tag bracket and the message.
                bufferedWriter.write(formatString + " [" + tag + "]" +msg + '\n');
                bufferedWriter.flush();
            }else{
                android.util.Log.d("AOE", "====File Error 123 ===");
            }
        } catch (Exception e) {
            try {
                // Any write failure closes and clears the writers, so the next entry starts over
                // by reopening the file.
                if(fileWriter != null || bufferedWriter != null) {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    fileWriter.close();
                }
            } catch (Exception e2) {
            }
            fileWriter = null;
            bufferedWriter = null;
        }finally{
            try {
                if(fileWriter != null || bufferedWriter != null) {
                    bufferedWriter.flush();
                    bufferedWriter.close();
                    fileWriter.close();
                }
            }catch (Exception e){
            }
            fileWriter = null;
            bufferedWriter = null;
        }
    }


    /**
     * Deletes log files whose embedded date is not one of the last five days counting today. Files
     * named files or crash, directories, and names too short to hold a date are kept.
     */
    private static void deleteOldLogFiles(File directory) {
        int saveDays = 5;
        Calendar calendar = Calendar.getInstance();
        List<String> datelist = new ArrayList<String>();
        // The first pass adds zero days and each later pass steps back one day, giving today and
        // the four days before it.
        for (int i = 0; i < saveDays; i++) {
            if (i == 0) {
                calendar.add(calendar.DAY_OF_YEAR, 0);
            } else {
                calendar.add(calendar.DAY_OF_YEAR, -1);
            }
            datelist.add(AoeUtil.formatDate(calendar.getTime(), "yyyyMMdd"));
        }
        try {
            File[] files = directory.listFiles();
            if (files != null) {
                // "AOELog." is seven characters, so the date is read from characters 7 through 14
                // (endIndex 15). For example, AOELog.<yyyyMMdd>_C_x.txt yields its eight-digit
                // date.
                int startIndex = ("AOELog").length() + ".".length();
                int endIndex = startIndex + "yyyyMMdd".length();
                File delFile = null;
                String filename = null;
                for (int i = 0; i < files.length; i++) {
                    delFile = files[i];
                    filename = delFile.getName();
                    if (!delFile.isDirectory() && filename.length() >= endIndex && !"files".equals(filename)
                            && !"crash".equals(filename)) {
                        String datestr = filename.substring(startIndex, endIndex);
                        if (!datelist.contains(datestr)) {
                            delFile.delete();
                            // This queues another entry behind the one being written, on the same
                            // log thread.
                            showTestInfo("AOE","dalefile :"+delFile);
                        }
                    }
                }
            }
        } catch (Exception e) {
            android.util.Log.e("AOE", "clean error" + e.getMessage());
            e.printStackTrace();
        }

    }

    @Override
    protected void finalize() throws IOException {
        if (fileWriter != null) {
            fileWriter.close();
        }
    }

    public static void printList(List l) {
        String title = "AOE_TEST";
        if(l == null){
            return;
        }
        showTestInfo(title, "list :{");
        for(int i = 0; i < l.size(); i ++){
            showTestInfo(title, i +":"+l.get(i));
        }
        showTestInfo(title, "}");
    }

    /**
     * Calls are taken in pairs. The first records the time; the second disables logging if it
     * comes within 1000 ms and then resets. For example, calls at t and t+400 ms turn logging off,
     * while t and t+1500 ms leave it on and start a fresh pair.
     */
    public static void processError() {
        if(lastErrorTime == 0){
            lastErrorTime = System.currentTimeMillis();
        }else{
            if((System.currentTimeMillis() - lastErrorTime) < 1000){
                enabled = false;
            }
            lastErrorTime = 0; // Reset
        }
    }

}
