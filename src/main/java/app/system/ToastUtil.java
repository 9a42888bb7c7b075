/*
 * Shows toasts from any thread. On the thread named main it shows them directly; elsewhere it
 * posts to the runtime's main handler, because a toast needs a looper thread. Errors are printed
 * and dropped.
 */
package app.system;

import android.widget.Toast;

import app.core.base.AppHolder;

public class ToastUtil {

	public static void showLong(String msg) {
		showToast(msg, Toast.LENGTH_LONG);
	}
	
	public static void showShort(String msg) {
		showToast(msg, Toast.LENGTH_SHORT);
	}

	private static void showToast(final String msg, final int duration) {
		try {
			if ("main".equals(Thread.currentThread().getName())) {
				Toast.makeText(AppHolder.getApp(), msg, duration).show();
			} else {
				AppHolder.getRuntime().getMainHandler().post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(AppHolder.getApp(), msg, duration).show();
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
