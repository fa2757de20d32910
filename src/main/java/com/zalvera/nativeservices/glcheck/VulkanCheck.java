package com.zalvera.nativeservices.glcheck;

public final class VulkanCheck {
    static {
        System.loadLibrary("vulkancheck");
    }

    private VulkanCheck() {
    }

    /**
     * Queries the first Vulkan physical device. Throws when Vulkan or the native library is
     * missing.
     */
    public static native VulkanInfo getInfo();
}
