/*
 * Checks that SimInfo.loadSimInfo reads the telephony state faked through Robolectric's
 * ShadowTelephonyManager, and that the carrier, SIM readiness and subscriber id it then reports
 * follow the expected rules. The single test is one sequence of state changes and reloads, so each
 * step depends on what earlier loads left in SimInfo's static state, notably the subscriber id
 * kept from the first successful read.
 */
package app.system;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

@RunWith(RobolectricTestRunner.class)
public class SimInfoTest {

    @Test
    public void loadSimInfoReadsCarrierStateAndCachedSubscriberId() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager tm = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        tm.setSubscriberId("460011234567890");
        tm.setSimOperator("310260");
        tm.setSimState(TelephonyManager.SIM_STATE_ABSENT);

        // Without the phone-state permission the read fails and the id stays empty.
        tm.setReadPhoneStatePermission(false);
        SimInfo.loadSimInfo(app);
        assertEquals("", SimInfo.getSubscriberId());
        assertFalse(SimInfo.isSimReady());
        assertFalse(SimInfo.matchesCarrier(SimInfo.Carrier.Unknown));

        // An unknown carrier on a ready SIM matches any carrier unless the exact one is required.
        tm.setSimState(TelephonyManager.SIM_STATE_READY);
        tm.setReadPhoneStatePermission(true);
        // With operator 310260 the expected carrier is Unknown: the one-argument matchesCarrier
        // accepts it for CMCC, while the strict form with true refuses it.
        SimInfo.loadSimInfo(app);
        assertEquals(SimInfo.Carrier.Unknown, SimInfo.getCarrier());
        assertEquals("460011234567890", SimInfo.getSubscriberId());
        assertTrue(SimInfo.matchesCarrier(SimInfo.Carrier.CMCC));
        assertFalse(SimInfo.matchesCarrier(SimInfo.Carrier.CMCC, true));

        tm.setSimOperator("46001");
        tm.setSubscriberId("changed");
        // The subscriber id is changed before this load, yet the assertion below expects the
        // earlier value, so a later load must keep the id from the first read that had permission
        // instead of reading it again.
        SimInfo.loadSimInfo(app);
        assertEquals(SimInfo.Carrier.CUCC, SimInfo.getCarrier());
        assertEquals("460011234567890", SimInfo.getSubscriberId());
        assertTrue(SimInfo.matchesCarrier(SimInfo.Carrier.CUCC, true));
        assertFalse(SimInfo.matchesCarrier(SimInfo.Carrier.CMCC));

        // Each further operator code is expected to map to its own carrier: 46011 to CTCC and
        // 46007 to CMCC.
        tm.setSimOperator("46011");
        SimInfo.loadSimInfo(app);
        assertEquals(SimInfo.Carrier.CTCC, SimInfo.getCarrier());
        tm.setSimOperator("46007");
        SimInfo.loadSimInfo(app);
        assertEquals(SimInfo.Carrier.CMCC, SimInfo.getCarrier());
    }
}
