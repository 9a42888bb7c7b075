/*
 * Records and detects cross-app install sources through dated marker files in external cache
 * folders. createChannelFile writes a file named after a channel plus a date three days ahead into
 * this app's cache channels folder. It stores that name with an expiry time in the channelFlow
 * preferences. getChannel first deletes expired markers listed there. Then, if no source is stored
 * yet, it probes other apps' cache folders for a file named after this app's package, and keeps
 * the first hit in channelFrom preferences for every later call.
 */
package app.channel;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultChannelUtil implements ChannelApi {
    private static final String TAG = "ChannelUtilDefault";

    private final int retainDays = 3;
    /**
     * 3 × 86,400,000 = 259,200,000 ms, which fits in an int; it is added to the current time to
     * give each marker's expiry.
     */
    private final int retainMillis = retainDays * 24 * 60 * 60 * 1000;

    // 渠道源过期列表
    private static final String FLOW_PREFS_FILE = "channelFlow";
    // 渠道源信息里面只记录一个来源——第一次看到的来源
    private static final String CHANNEL_PREFS_FILE = "channelFrom";

    private static DefaultChannelUtil instance;
    private static int version = 2;

    private DefaultChannelUtil() {
    }

    public static DefaultChannelUtil getInstance() {
        if (instance == null)
            instance = new DefaultChannelUtil();
        return instance;
    }


    // 判断sd卡是否读取成功
    private boolean isStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public int getVersion() {
        return version;
    }

    //创建channel来源文件
    @Override
    public void createChannelFile(Context context, String channel) {
        if (context == null)
            return;
        try {
            if (!isStorageMounted()) {
                return;
            }
            String dirFile;
            String fileName;

            // getExternalCacheDir can return null; the resulting exception is caught below, so the
            // call then does nothing.
            dirFile = context.getExternalCacheDir().getPath() + "/channels";
            fileName = buildChannelFileName(retainDays, channel);

            // ensureChannelFile also returns true for an existing file, so repeating the call on
            // the same day rewrites the expiry entry to now plus retainMillis.
            log("dir: " + dirFile + " name: " + fileName);

            // 创建文件
            if (ensureChannelFile(context, dirFile, fileName)) {
                // 每个来源有个过期时间，过期后来源不生效
                putLongPref(context, FLOW_PREFS_FILE, fileName, System.currentTimeMillis() + retainMillis);
                log("创建成功");
            }
        } catch (Exception e) {
            log("创建导流的channel文件失败");
        }
    }

    // 删除过期的channel文件
    private boolean deleteChannelFile(Context context, String fileName) {
        if (!isStorageMounted()) {
            return false;
        }
        // Looks only in this app's own channels folder, where createChannelFile writes.
        String fullName = context.getExternalCacheDir().getPath() + "/channels/";

        File file = new File(fullName, fileName);
        log("要删除的文件是 " + file.getPath());
        if (!file.getParentFile().exists()) {
            return false;
        }

        if (file.exists() && file.isFile()) {
            file.delete();
            return true;
        }
        return false;
    }

    // 获取来源
    @Override
    public String getChannel(Context context, List<String> channellist) {
        // Returns null for missing arguments. Otherwise it returns the stored source, a newly
        // found one, an empty string when nothing matches, or null when storage is unmounted and
        // nothing is stored.
        if (context == null || channellist == null || channellist.size() == 0)
            return null;

        cleanExpiredChannels(context);
        String channel = "";
        try {
            SharedPreferences prefs = context.getSharedPreferences(CHANNEL_PREFS_FILE, 0);
            // Once a source is stored it is returned on every later call without searching, and
            // nothing here clears it.
            channel = prefs.getString(CHANNEL_PREFS_FILE, "");
            if (TextUtils.isEmpty(channel)) {
                channel = findChannel(context, null, channellist);
                if (!TextUtils.isEmpty(channel)) {
                    putStringPref(context, CHANNEL_PREFS_FILE, CHANNEL_PREFS_FILE, channel);
                }
            }
        } catch (Exception e) {
            log("获取渠道信息失败");
        }
        return channel;
    }

    /**
     * Set on the first cleanup; because getInstance hands out one shared object, cleanup runs once
     * for that object's lifetime.
     */
    private boolean cleanupDone = false;

    private void cleanExpiredChannels(Context context) {
        if (cleanupDone) // 每次启动的时候做一次校验就行了
            return;
        cleanupDone = true;
        // 删除来源文件带来的数据
        try {
            SharedPreferences flowPrefs = context.getSharedPreferences(FLOW_PREFS_FILE, 0);
            SharedPreferences.Editor flowPrefsEditor = flowPrefs.edit();

            HashMap<String, Long> all = (HashMap<String, Long>) flowPrefs.getAll();
            if (all != null) {
                for (Map.Entry<String, Long> entry : all.entrySet()) {
                    long endTime = entry.getValue();
                    if (System.currentTimeMillis() > endTime) {
                        deleteChannelFile(context, entry.getKey());
                        flowPrefsEditor.remove(entry.getKey());
                    }
                }
                // Removals go through a separate editor, so the map being iterated is not changed,
                // and one commit writes them all.
                flowPrefsEditor.commit();
            }
        } catch (Exception e) {
            log("删除过期的channel文件失败");
        }
    }

    /**
     * 在其他应用的缓存目录中查找近几天的channel来源文件，
     * 找到则返回对应的来源
     *
     * @param context
     * @param prefsfile
     * @param channellist
     * @return
     */
    private String findChannel(Context context, String prefsfile,
                               List<String> channellist) {
        if (null == channellist || channellist.size() <= 0)
            return "";

        if (!isStorageMounted()) {
            return null;
        }

        if (TextUtils.isEmpty(prefsfile)) {
            prefsfile = context.getPackageName();
        }

        // Shuffles the caller's list in place, so when several candidates have a matching file,
        // which one wins varies between calls.
        Collections.shuffle(channellist);

        // 读取近三天的文件信息
        for (int i = retainDays; i >= 0; i--) {
            // Dates run from three days ahead down to today. A marker written k days ago carries
            // that day plus three, which falls in this range for k from 0 to 3.
            String filename = buildChannelFileName(i, prefsfile);
            log("fileName is: " + filename);

            for (String channel : channellist) {
                if (TextUtils.isEmpty(channel)) {
                    continue;
                }

                // 过滤channellist 特殊处理
                if (channel.contains("com.acmekids")
                        || channel.contains("com.acmephone")) {
                    // Only candidates containing one of the two hard-coded package fragments are
                    // probed. The path swaps this app's package name in its own cache path for the
                    // candidate, then appends channels/ and the file name.
                    String path = context.getExternalCacheDir().getAbsolutePath().replace(context.getPackageName(), channel) + "/channels/" + filename;
                    log("得到的路径是" + path);
                    if (new File(path).exists()) {
                        return channel;
                    }
                }

            }
        }

        return "";
    }

    /**
     * Calendar.add moves forward by beforeDay days. Year, 1-based month and day are joined without
     * padding, e.g. month 3 and day 7 give name_<year>37.
     */
    private String buildChannelFileName(int beforeDay, String channel) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, beforeDay);

        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH) + 1;
        int day = c.get(Calendar.DATE);

        return channel + "_" + year + month + day;
    }

    private boolean ensureChannelFile(Context context, String dirFile, String fileName
    ) {
        // 文件夹不存在
        File targetFile = new File(dirFile, fileName);
        // If mkdirs fails, createNewFile throws; that exception is caught and turns into false.
        if (!targetFile.getParentFile().exists()) {
            // 目录不存在的情况下，创建目录
            log("父文件夹不存在，创建");
            targetFile.getParentFile().mkdirs();
        }

        try {
            if (targetFile.exists())
                return true;
            return targetFile.createNewFile();
        } catch (Exception e) {
        }
        return false;
    }

    public static void putStringPref(Context context, String prefs, String key, String val) {
        // Mode 0 opens private preferences; commit writes synchronously before returning.
        SharedPreferences.Editor editor = context.getSharedPreferences(prefs, 0).edit();
        editor.putString(key, val);
        editor.commit();
    }

    public static void putLongPref(Context context, String prefs, String key, Long val) {
        SharedPreferences.Editor editor = context.getSharedPreferences(prefs, 0).edit();
        editor.putLong(key, val);
        editor.commit();
    }

    /**
     * Discards every message, so the log calls in this class produce no output.
     */
    private static void log(String s) {
    }

}
