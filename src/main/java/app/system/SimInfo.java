/*
 * Caches SIM state, carrier and subscriber ID in static fields that loadSimInfo fills from
 * TelephonyManager. Until it runs, the getters report Unknown, SIM_STATE_UNKNOWN and an empty ID.
 * matchesCarrier answers from this cache alone and is false whenever the SIM is not ready.
 */
package app.system;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SimInfo {
    public static enum Carrier {
        Unknown,
        CMCC,
        CUCC,
        CTCC
    }

    private static Carrier carrier = Carrier.Unknown;
    private static int simState = TelephonyManager.SIM_STATE_UNKNOWN;
    private static String subscriberId = "";

    public static boolean matchesCarrier(Carrier which) {
        return matchesCarrier(which, false);
    }

    public static Carrier getCarrier() {
        return SimInfo.carrier;
    }

    public static boolean isSimReady() {
        return simState == TelephonyManager.SIM_STATE_READY;
    }

    public static String getSubscriberId() {
        return subscriberId;
    }

    public static boolean matchesCarrier(Carrier which, boolean requireSim) {
        if (!isSimReady()) {
            return false;
        }
        if (requireSim) {
            return which == SimInfo.carrier;
        }
        // Without requireSim an Unknown carrier matches any request: with carrier Unknown,
        // matchesCarrier(CTCC) is true while matchesCarrier(CTCC, true) is false.
        return (which == SimInfo.carrier) || (SimInfo.carrier == Carrier.Unknown);
    }

    public static void loadSimInfo(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm == null) {
            return;
        }
        simState = tm.getSimState();
        String operator = tm.getSimOperator();
        // Codes outside the three fixed groups leave carrier at its previous value.
        if (operator != null) {
            if (operator.equals("46000") || operator.equals("46002") || operator.equals("46007")) {
                carrier = Carrier.CMCC;
            } else if (operator.equals("46001") || operator.equals("46006")) {
                carrier = Carrier.CUCC;
            } else if (operator.equals("46003") || operator.equals("46005") || operator.equals("46011")) {
                carrier = Carrier.CTCC;
            }
        }

        try {
            // Failures such as a missing phone-state permission keep the previous ID.
            subscriberId = SubscriberIdProxy.readSubscriberId(tm);
        } catch (Exception ignore) {
        }
    }
}
