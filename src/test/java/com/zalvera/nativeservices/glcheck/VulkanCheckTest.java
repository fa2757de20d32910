/*
 * Robolectric test expecting VulkanCheck.getInfo to report a first device with a non-empty name
 * and a non-zero vendor id.
 */
package com.zalvera.nativeservices.glcheck;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VulkanCheckTest {
    @Test
    public void getInfoReadsFirstDevice() {
        VulkanInfo info = VulkanCheck.getInfo();
        assertFalse(info.deviceName.isEmpty());
        assertNotEquals(0, info.vendorId);
    }
}
