/*
 * Checks that a DeviceFP written to a Parcel and read back through its CREATOR keeps its three
 * ids. It also checks that getDeviceT comes back empty when never set.
 */
package com.kernal.lisence;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceFPTest {
    @Test
    public void survivesAParcelRoundTrip() {
        DeviceFP fp = new DeviceFP();
        fp.deviceid = "device";
        fp.androidid = "android";
        fp.simno = "sim";
        Parcel parcel = Parcel.obtain();
        fp.writeToParcel(parcel, 0);
        // This rewinds the parcel so the reader starts at the first value written.
        parcel.setDataPosition(0);

        DeviceFP copy = (DeviceFP) DeviceFP.CREATOR.createFromParcel(parcel);
        assertEquals("device", copy.deviceid);
        assertEquals("android", copy.androidid);
        assertEquals("sim", copy.simno);
        assertEquals("", copy.getDeviceT());
    }
}
