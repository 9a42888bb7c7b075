/*
 * Static helpers that open system screens, store pages, URLs, other apps and the APK installer,
 * toggle the soft keyboard, and query settings or installed packages. Most use the application
 * from AppHolder. Every launch goes through startActivityFromApplication or
 * startActivityFromActivity, which log the call and skip a null intent. Launches from the
 * application context add FLAG_ACTIVITY_NEW_TASK, which Android requires when an activity is
 * started outside an activity. Failures are mostly swallowed; the two market helpers show a short
 * toast instead.
 */
package app.system;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.safedk.android.utils.Logger;

import app.core.base.AppHolder;
import app.core.base.log.Logger2;
import app.core.util.text.StringUtil;

import java.io.File;

public class AppUtils {
    private static final String TAG = "SysUtils";

    @SuppressLint("NewApi")
    public static boolean isAlwaysFinishActivities() {
        // Returns false below API 17, where Settings.Global is unavailable, and on any error; true
        // only when the global setting equals 1.
        boolean enable = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                int t = Settings.Global.getInt(AppHolder.getApp().getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0);
                if (1 == t) {//启动
                    enable = true;
                }
            }
        } catch (Throwable e) {
        }
        return enable;
    }

    public static void openDevSettings() {
        try {
            // Any failure, such as no activity handling the action, is ignored.
            Intent devIntent = new Intent(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS);
            devIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityFromApplication(AppHolder.getApp(), devIntent);
        } catch (Throwable e) {
        }
    }

    public static void openMarketDetail(String packageName) {
        try {
            // If no app handles market: URIs, startActivity throws ActivityNotFoundException,
            // which is caught and reported with a toast.
            String uri = "market://details?id=" + packageName;
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityFromApplication(AppHolder.getApp(), intent);
        } catch (Exception e) {
            ToastUtil.showShort("未找到相关手机应用市场");
        }
    }

    public static void installApk(File file) {
        // file must not be null; nothing after this check catches exceptions, so they reach the
        // caller.
        if (!file.exists()) {
            return;
        }
        Logger2.log(TAG, "install::" + file.getAbsolutePath());

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(AppHolder.getApp(), "com.acmekids.child.story.cameraprovider", file);
        } else {
            uri = Uri.fromFile(file);
        }
        // Needed so the installer may read the content URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        startActivityFromApplication(AppHolder.getApp(), intent);
    }

    /**
     * 显示软键盘
     */
    public static void showSoftInput(FragmentActivity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * 隐藏软键盘
     */
    public static void hideSoftInput(FragmentActivity activity, View view) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard up when the user forced it open.
        imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 根据包名启动外部app
     *
     * @param packageName
     */
    public static void launchApp(String packageName) {
        if (StringUtil.isEmpty(packageName))
            return;
        try {
            final PackageManager packageManager = AppHolder.getApp().getPackageManager();
            // This is null when the package is missing or has no launcher activity. setFlags then
            // throws, and the catch below turns the call into a silent no-op.
            Intent intent = packageManager.getLaunchIntentForPackage(packageName);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivityFromApplication(AppHolder.getApp(), intent);
        } catch (Exception e) {
        }

    }

    /**
     * 跳转到应用市场
     *
     * @param activity
     */
    public static void openAppMarket(Activity activity) {
        try {
            // Started from the activity itself, so no NEW_TASK flag is added.
            String uri = "market://details?id=" + activity.getPackageName();
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
            startActivityFromActivity(activity, intent);
        } catch (Exception e) {
            ToastUtil.showShort("未找到相关手机应用市场");
        }
    }

    /**
     * 打开相关网页
     *
     * @param activity
     * @param url
     */
    public static void openUrl(Activity activity, String url) {
        if (null == activity)
            return;
        if (StringUtil.isEmpty(url))
            return;
        try {
            // Uri.parse does not validate; a URL no app can handle throws at start and is ignored.
            Uri uri = Uri.parse(url);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivityFromActivity(activity, intent);
        } catch (Throwable t) {
        }
    }

    /**
     * 检测应用是否已安装
     *
     * @param packageName 包名
     * @return 是否安装
     */
    public static boolean isAppInstalled(final String packageName) {
        if (StringUtil.isEmpty(packageName)) {
            return false;
        }
        PackageInfo ainfo = null;
        try {
            // A missing package throws NameNotFoundException, which is caught, leaving ainfo null
            // so the method returns false.
            ainfo = AppHolder.getApp().getPackageManager().getPackageInfo(
                    packageName, 0);
        } catch (Exception e) {
        }
        return ainfo != null;
    }

    // 检测应用是否安装
    @Deprecated
    public static boolean isAppInstalled(final Context context, final String packageName) {
        // context is ignored; the check uses the application from AppHolder.
        return isAppInstalled(packageName);
    }

    // 记录调用后启动Activity，intent为空时忽略
    public static void startActivityFromActivity(Activity activity, Intent intent) {
        // The log line is written before the null check, so it appears even when nothing starts.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

    // 记录调用后启动Activity，intent为空时忽略
    public static void startActivityFromApplication(Application application, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Application;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        // Exceptions from startActivity are not caught here; the callers above wrap them, except
        // installApk.
        application.startActivity(intent);
    }

}
