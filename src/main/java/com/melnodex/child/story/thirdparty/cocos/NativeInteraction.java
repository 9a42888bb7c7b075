/*
 * Static bridge between the Cocos JavaScript layer and Android: its public static methods start
 * activities, read device, network and locale facts, manage ads and purchase state, log analytics
 * and read or write small files. Most methods reach the system through the static
 * AppActivity.Instance, so they assume that activity exists; only a few check it for null first.
 * Work that touches views or dialogs is moved onto the UI thread with runOnUiThread or a
 * main-looper Handler. The reverse direction, Java to script, happens only in alertDialog, which
 * evaluates a script string when the dialog closes. Shared static state is limited to the praise
 * key, the lazily built interstitial helper, the image options and the cached JSON text edited by
 * chgJsog.
 */
package com.melnodex.child.story.thirdparty.cocos;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import common.core.base.io.FileUtils;
import common.core.base.io.PathUtils;
import app.system.AppUtils;
import common.core.base.util.PreferenceUtils;
import common.core.base.util.StoreUtils;
import app.system.ToastUtil;
import app.core.util.text.StringUtil;

import com.melnodex.child.story.base.AdIdProvider;
import com.melnodex.child.story.base.InterstitialAdHelper;
import com.melnodex.child.story.base.PolicyUrls;
import com.melnodex.child.story.parent.LockActivity;
import com.melnodex.video.DuoVideoLib;
import com.melnodex.video.config.AppConfig;
import com.melnodex.video.purchase.NoAdManager;
import com.melnodex.video.storage.StoragePaths;
import com.melnodex.video.ui.activity.ShortVideoActivity;
import com.melnodex.video.ui.activity.VideoListActivity;
import com.melnodex.video.ui.activity.VideoPlayActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.cache.disc.DiskCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Locale;

import org.cocos2dx.javascript.App;
import org.cocos2dx.javascript.AppActivity;
import org.cocos2dx.javascript.FeedbackActivity;
import org.cocos2dx.javascript.WebViewActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;
import org.json.JSONObject;

public class NativeInteraction {

    /**
     * The version code is appended to the key, so a new build starts with an unset flag and
     * OpenPraise offers praise again.
     */
    private static String KEY_PRAISED = "key_has_praised" + DuoVideoLib.VERSION_CODE;
    /**
     * Created by initInterAD, or lazily by showInterAD on the UI thread, and then reused by every
     * later showInterAD call.
     */
    private static InterstitialAdHelper interADUtil;

    /**
     * Returns true when the package is installed, and also for the "hht" channel whether or not it
     * is installed.
     */
    public static boolean IsAppInstalled(String packName) {
        if (AppUtils.isAppInstalled(AppActivity.Instance ,packName))
            return true;
        else if ("hht".equals(DuoVideoLib.UMENG_CHANNEL)) { // hht 渠道包单独处理
            return true;
        }
        return false;
    }

    public static void OpenMarket(String packName) {
        AppUtils.openMarketDetail(packName);

    }

    /**
     * Returns true only when praise is enabled in config and Praise has not yet stored the flag
     * for this version.
     */
    public static boolean OpenPraise() {
        if (!AppConfig.PRAISE_ENABLE)
            return false;

        // PreferenceUtils.get is given a boolean default, and its result is passed through
        // Boolean.valueOf before being negated.
        return !Boolean.valueOf(PreferenceUtils.get(KEY_PRAISED, false));
    }

    public static void PlayVideo() {
        Intent intent = new Intent(AppActivity.Instance, VideoListActivity.class);
        // SINGLE_TOP reuses the list screen if it is already on top of the stack instead of
        // stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        AppActivity.Instance.startActivity(intent);
    }

    public static void PlayVideoById(int cid) {
        Intent intent = new Intent(AppActivity.Instance, VideoPlayActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The "cid" extra is the only input the player receives from this bridge.
        intent.putExtra("cid", cid);

        AppActivity.Instance.startActivity(intent);
    }

    public static void Praise() {
        try {
            // The flag is stored only after openStore returns normally; if it throws, the flag
            // stays unset and a toast is shown, so OpenPraise will keep offering praise.
            StoreUtils.openStore(DuoVideoLib.PACKAGE_NAME);
            PreferenceUtils.put(KEY_PRAISED, true);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtil.showShort("未找到合适的应用商店");
        }
    }

    public static boolean adEnable() {
        return AppConfig.AD_ENABLE;
    }

    public static boolean isSupportVideo() {
        return true;
    }

    /**
     * The purchase call is made on the UI thread, and it is passed the activity and a constant 0.
     */
    public static void buyNoad() {
        AppActivity.Instance.runOnUiThread(new Runnable() {
            public void run() {
                NoAdManager.setNoAd(AppActivity.Instance, 0);
            }
        });
    }

    public static boolean isAlreadyBuyNoad() {
        return NoAdManager.isBought();
    }

    /**
     * Shows a one-button dialog and, when a non-empty callback is given, evaluates it as a script
     * once the dialog is dismissed.
     */
    public static void alertDialog(String title,String content,String sureTitle,String callback){
        // Posting to the main looper lets the script side call this from any thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AlertDialog alertDialog = new AlertDialog.Builder(AppActivity.Instance)
                        .setTitle(title)
                        .setMessage(content)
                        .setPositiveButton(sureTitle,null)
                        .show();
                // The listener fires on every dismissal, such as the button or the back key, so
                // the callback runs once per dialog whatever closed it.
                alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        if(!TextUtils.isEmpty(callback)){
                            Cocos2dxJavascriptJavaBridge.evalString(callback);
                        }
                    }
                });
            }
        });

    }

    public static void UmengEvent(String value) {

    }

    public static void UmengEvent(String key, String value) {

    }

    /**
     * Returns the NetworkInfo type constant of the active network, or -1 when there is none or it
     * is not available.
     */
    public static int getConnectedType() {
        ConnectivityManager connectivityManager = (ConnectivityManager) AppActivity.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isAvailable()) {
            return networkInfo.getType();
        } else {
            return -1;
        }
    }

    /**
     * Checks only that an active network is reported as available; it does not test whether the
     * network can reach a server.
     */
    public static boolean isNetworkConnected() {
        ConnectivityManager manager = (ConnectivityManager) AppActivity.Instance.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info != null) {
            return info.isAvailable();
        }
        return false;
    }

    /**
     * Falls back to 0 when the package manager lookup throws.
     */
    public static int getVersionCode() {
        try {
            PackageInfo packageInfo = AppActivity.Instance.getPackageManager().getPackageInfo(AppActivity.Instance.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
            return 0;
        }
    }

    /**
     * Returns only "zh" or "en". A Chinese locale such as zh-TW gives "zh", and every other
     * language gives "en".
     */
    public static String getLan() {
        String str = "en";
        Locale locale;
        // From API 24 the first entry of the user's locale list is used; older releases read the
        // configuration's single locale.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            locale = LocaleList.getDefault().get(0);
        } else {
            locale = AppActivity.Instance.getResources().getConfiguration().locale;
        }

        if (locale.getLanguage().contains("zh")) {
            str = "zh";
        }
        return str;
    }

    /**
     * Treats the screen as full-screen when its long side is at least 1.97 times its short side,
     * measured on the real display size including system bars.
     */
    public static boolean isFullScreenDevice() {
        boolean rtv = false;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return rtv;
        }
        WindowManager windowManager = (WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            Display display = windowManager.getDefaultDisplay();
            Point point = new Point();
            display.getRealSize(point);

            float w = 0.0f;
            float h = 0.0f;

            // The sides are ordered so that the result does not depend on rotation. For example,
            // 1080x2160 gives 2.0, which is true, while 1080x1920 gives about 1.78, which is
            // false.
            if (point.x < point.y) {
                w = point.x;
                h = point.y;
            } else {
                w = point.y;
                h = point.x;
            }
            if (h / w >= 1.97f) {
                rtv = true;
            }

        }

        return rtv;
    }

    public static int installType() {
        return AppConfig.INSTALL_TYPE;
    }

    public static boolean isErge() {
        return false;
    }

    public static boolean isAboard() {
        return true;
    }

    public static boolean isAbroad() {
        return true;
    }

    public static void requestPermission() {

    }

    /**
     * Does nothing when the activity is gone. On the "bbk" channel the URL opens in an external
     * viewer; otherwise it opens in the in-app WebViewActivity with a title.
     */
    public static void startAgreementActivity() {
        AppActivity activity = AppActivity.Instance;
        if (null != activity) {
            String url = PolicyUrls.userAgreementUrl(activity);
            boolean bbk = "bbk".equals(App.getChannelConfig().getChannel());
            if (bbk) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                // NEW_TASK together with CLEAR_TASK launches the viewer in a fresh task, clearing
                // any task it already had.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppActivity.Instance.startActivity(intent);
            } else {
                Intent intent = new Intent(AppActivity.Instance, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "用户协议");
                AppActivity.Instance.startActivity(intent);
            }
        }
    }


    /**
     * Same flow as startAgreementActivity, but with the privacy-policy URL and title.
     */
    public static void starPolicyActivity() {
        AppActivity activity = AppActivity.Instance;
        if (null != activity) {
            String url = PolicyUrls.privacyPolicyUrl(activity);
            boolean bbk = "bbk".equals(App.getChannelConfig().getChannel());
            if (bbk) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri uri = Uri.parse(url);
                intent.setData(uri);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                AppActivity.Instance.startActivity(intent);
            } else {
                Intent intent = new Intent(AppActivity.Instance, WebViewActivity.class);
                intent.putExtra("url", url);
                intent.putExtra("title", "隐私政策");
                AppActivity.Instance.startActivity(intent);
            }
        }
    }

    /**
     * The application context is not an activity, so Android requires FLAG_ACTIVITY_NEW_TASK to
     * start an activity from it.
     */
    public static void startFeedbackActivity() {
        Intent intent = new Intent(App.getInstance(), FeedbackActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        App.getInstance().startActivity(intent);
    }

    public static void startShortVideoActivity() {
        Intent intent = new Intent(AppActivity.Instance, ShortVideoActivity.class);
        AppActivity.Instance.startActivity(intent);
    }

    public static void firebaseEvent(String value) {
        firebaseEvent(value, new Bundle());
    }

    /**
     * Events go to Firebase Analytics through the application context, so they work even without
     * AppActivity.Instance.
     */
    public static void firebaseEvent(String value, Bundle bundle) {
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(App.getInstance());
        firebaseAnalytics.logEvent(value, bundle);
    }

    /**
     * Replaces any earlier helper with a new one that is initialised against the current activity.
     */
    public static void initInterAD() {
        (interADUtil = new InterstitialAdHelper()).init(AppActivity.Instance);
    }

    /**
     * Builds the helper on first use. Because creation and show both run on the UI thread, the
     * null check and the show cannot interleave with another call to this method.
     */
    public static void showInterAD() {
        AppActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (interADUtil == null) {
                    initInterAD();
                }
                interADUtil.show();
            }
        });

    }

    public static void showParentControl() {
        if (null != AppActivity.Instance) {
            AppActivity.Instance.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Intent intent = new Intent(AppActivity.Instance, LockActivity.class);
                    AppActivity.Instance.startActivity(intent);
                }
            });
        }
    }

    /**
     * A device counts as a pad only if its screen layout is large or xlarge and at least one of
     * three tests holds: aspect ratio under 1.5, diagonal over 10 inches, or a model name
     * containing "pad".
     */
    public static boolean isPad() {
        Activity activity = AppActivity.Instance;
        if (null == activity) {
            return false;
        }

        boolean isLarge = (activity.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isXLarge = (AppActivity.Instance.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE;

        boolean rtv = false;
        if (isLarge || isXLarge) {
            WindowManager windowManager = (WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE);
            if (windowManager != null) {
                Display display = windowManager.getDefaultDisplay();
                Point point = new Point();
                // Real size includes system bars. Before API 17 only the usable size is available.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    display.getRealSize(point);
                } else {
                    display.getSize(point);
                }

                float hmax;
                float hmin;
                if (point.x < point.y) {
                    hmax = point.y;
                    hmin = point.x;
                } else {
                    hmax = point.x;
                    hmin = point.y;
                }

                DisplayMetrics metrics = new DisplayMetrics();
                display.getMetrics(metrics);
                double x = point.x / metrics.xdpi;
                double y = point.y / metrics.ydpi;
                // Diagonal in inches is the hypotenuse of width over xdpi and height over ydpi.
                // For example, 1536x2048 at 320 dpi gives 4.8 by 6.4 inches, which is 8 inches,
                // but its ratio of about 1.33 already makes it a pad.
                double screenInches = Math.sqrt(x * x + y * y);

                String model = Build.MODEL;
                if (model != null) {
                    model = model.toLowerCase();
                }

                if (hmax / hmin < 1.5 || screenInches > 10 || model != null && model.contains("pad")) {
                    rtv = true;
                }
            }
        }

        return rtv;
    }

    public static String getAdId() {
        return AdIdProvider.parse(DuoVideoLib.PACKAGE_NAME).getAdId();
    }

    public static String getPkg() {
        return AppActivity.Instance.getPackageName();
    }

    /**
     * Returns a JSON string in landscape order, so width is always the longer side. A 1080x1920
     * portrait screen gives {"width":1920,"height":1080}.
     */
    public static String getScreenSize() {
        WindowManager windowManager = (WindowManager) App.getInstance().getSystemService(Context.WINDOW_SERVICE);

        Display display = windowManager.getDefaultDisplay();
        Point point = new Point();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            display.getRealSize(point);
        } else {
            display.getSize(point);
        }
        if (point.x < point.y) {
            return "{\"width\":" + point.y + ",\"height\":" + point.x + "}";
        }
        return "{\"width\":" + point.x + ",\"height\":" + point.y + "}";
    }

    /**
     * Disk-only caching, used by getImgLocalPath so that prefetched images land in the disk cache
     * that method reads.
     */
    static private DisplayImageOptions mDefaultOptions = new DisplayImageOptions.Builder().cacheInMemory(false).cacheOnDisk(true).build();

    /**
     * Returns only the cached file's name, not its full path. The caller must know the disk cache
     * directory and call again after the download finishes.
     */
    public static String getImgLocalPath(String imgurl) {
        DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
        if (diskCache != null) {
            File file = diskCache.get(imgurl);
            if (file != null && file.exists()) {
                return file.getName();
            }
        }
        // 未缓存时先下载到磁盘缓存，本次返回 null
        ImageLoader.getInstance().loadImage(imgurl, mDefaultOptions, null);
        return null;
    }

    public static void toast(final String msg) {
        AppActivity.Instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ToastUtil.showShort(msg);
            }
        });
    }

    /**
     * Skips only a request to show when no-ads has been bought; requests to hide always pass
     * through, so a visible banner can still be removed.
     */
    public static void showADBanner(final boolean show ,int x ,int y){
        if(!(NoAdManager.isBought() && show)){
            AppActivity.Instance.showBanner(show, x, y);
        }
    }


    public static void showADBanner(final boolean show ,float xp ,float yp){
        if(!(NoAdManager.isBought() && show)){
            DisplayMetrics dm = new DisplayMetrics();
            ((WindowManager) AppActivity.Instance.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().
                    getMetrics(dm);
            // The fractions scale the display's pixel size. For example, 0.5 on a 1080-pixel-wide
            // screen gives x = 540; the cast truncates toward zero.
            int x = (int) (dm.widthPixels * xp);
            int y = (int) (dm.heightPixels * yp);
            AppActivity.Instance.showBanner(show, x, y);

        }
    }

    /**
     * Stores value under key in the app storage directory that readFile also uses. Any old file is
     * deleted first, so the result holds only the new value.
     */
    public static void saveToFile(String key , String value){
            String path = PathUtils.join(StoragePaths.getDir(11),key);
            if (FileUtils.exists(path)) {
                FileUtils.delete(path);
            }
            File file = new File(path);
            try {
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    // getBytes uses the platform default charset, and readFile must decode it the
                    // same way.
                    outputStream.write(value.getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                // A failed write deletes the partial file, so readFile later finds no file rather
                // than truncated content.
                FileUtils.delete(path);
            }
    }

    public static String readFile(String key){
        return FileUtils.readString(PathUtils.join(StoragePaths.getDir(11),key));
    }

    /**
     * Copies the image at the given path into the media store and then asks the media scanner to
     * index the original file.
     */
    public static void saveImage(String source){
        if(StringUtil.isEmpty(source)){
            return;
        }

        // The name keeps the leading slash, so "/a/b.png" gives "/b.png". When there is no slash,
        // lastIndexOf returns -1, max turns it into 0, and the whole string is used.
        String fileName = source.substring(Math.max(0, source.lastIndexOf("/")));
        try {
            MediaStore.Images.Media.insertImage(App.getInstance().getContentResolver(), source, fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //发送广播刷新图库
        App.getInstance().sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + source)));
    }
    /**
     * json 内容缓存，当前用于 spineboy.json
     */
    private static String SPINE_BOY = "";

    /**
     * 修改 json 中指定节点的属性，结果写入图片磁盘缓存目录下的 spineboy.json.out
     *
     * @param fileName assets 中 json 文件的路径
     * @param name     节点路径，各级以 | 分隔
     * @param key      要修改的属性，格式 key:value，多个以 | 分隔
     * @return 输出文件名 spineboy.json.out，失败返回 null
     */
    public static String chgJsog(String fileName, String name, String key) {
        // Example: name "skeleton" with key "width:100|height:200" sets skeleton.width to "100"
        // and skeleton.height to "200".
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(key)) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The asset is read only while the cache is empty. After that, fileName is ignored and
        // each call edits the text left by the previous call, so edits accumulate.
        if (StringUtil.isEmpty(SPINE_BOY)) {
            try (InputStream is = App.getInstance().getAssets().open(fileName);
                 BufferedReader bf = new BufferedReader(new InputStreamReader(is))) {
                String line;
                while ((line = bf.readLine()) != null) {
                    // readLine drops line breaks, so the lines are joined with no separator.
                    stringBuilder.append(line);
                }
                SPINE_BOY = stringBuilder.toString();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (StringUtil.isEmpty(SPINE_BOY)) {
            return null;
        }

        try {
            JSONObject jsonObject = new JSONObject(SPINE_BOY);
            String[] nodeNames = name.split("\\|");
            String[] attributes = key.split("\\|");
            JSONObject node = jsonObject;
            for (String nodeName : nodeNames) {
                // Each segment descends one level. A missing or non-object node throws
                // JSONException, which the outer catch turns into a null return.
                node = node.getJSONObject(nodeName);
            }
            for (String attribute : attributes) {
                if (StringUtil.isEmpty(attribute)) {
                    continue;
                }
                // Only the text before the first colon and between the first and second colons is
                // used, and the value is always stored as a string.
                String[] items = attribute.split(":");
                if (items.length >= 2) {
                    //todo 如果是数字怎么办
                    node.put(items[0], items[1]);
                }
            }
            DiskCache diskCache = ImageLoader.getInstance().getDiskCache();
            // The output goes into the image loader's disk cache directory, and only its bare name
            // is returned, matching how getImgLocalPath reports files.
            String bonesOut = PathUtils.join(diskCache.getDirectory().getAbsolutePath(), "spineboy.json.out");
            // The edited text replaces the cache before the write, so it persists even if the file
            // write then fails.
            SPINE_BOY = jsonObject.toString();
            File file = new File(bonesOut);
            try {
                file.createNewFile();
                FileOutputStream outputStream = new FileOutputStream(file);
                try {
                    outputStream.write(SPINE_BOY.getBytes());
                } finally {
                    outputStream.close();
                }
            } catch (IOException e) {
                FileUtils.delete(bonesOut);
                return null;
            }
            return "spineboy.json.out";
        } catch (Exception e) {
            return null;
        }
    }
}
