package com.zalvera.nativeservices.glcheck;

/**
 * Properties of the first Vulkan physical device, filled in by the native side of VulkanCheck.
 */
public class VulkanInfo {
    public long vendorId;
    public long deviceId;
    public long driverVersion;
    public String deviceName;
}
