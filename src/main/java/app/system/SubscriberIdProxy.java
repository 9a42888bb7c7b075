/*
 * Wraps TelephonyManager.getSubscriberId behind ApiCallGuard. A cached value is returned first,
 * and a blocked or disabled scope yields an empty string. Otherwise the live value is read and
 * passed through putCached, whose result the caller receives.
 */
package app.system;

import android.telephony.TelephonyManager;

import me.ele.lancet.base.Scope;
import me.ele.lancet.base.annotations.Proxy;
import me.ele.lancet.base.annotations.TargetClass;

import org.cocos2dx.javascript.ApiCallGuard;

class SubscriberIdProxy {

    private SubscriberIdProxy() {

    }

    @TargetClass(value = "android.telephony.TelephonyManager", scope = Scope.SELF)
    @Proxy("getSubscriberId")
    static String readSubscriberId(TelephonyManager tm) {
        final String scope = "getSubscriberId";
        String id = (String) ApiCallGuard.getCached(scope);
        if (id != null) {
            return id;
        }
        if (ApiCallGuard.isBlocked(scope) || ApiCallGuard.isDisabled(scope)) {
            return "";
        }
        id = tm.getSubscriberId();
        return ApiCallGuard.putCached(scope, id);
    }


}
