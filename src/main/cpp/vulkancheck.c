/* Native side of com.zalvera.nativeservices.glcheck.VulkanCheck: properties of the first Vulkan device. */
#include <jni.h>
#include <stdio.h>
#include <vulkan/vulkan.h>

static jobject fail(JNIEnv *env, VkInstance instance, const char *call, VkResult result) {
    char message[128];
    if (instance != VK_NULL_HANDLE)
        vkDestroyInstance(instance, NULL);
    snprintf(message, sizeof(message), "%s failed: VkResult %d", call, (int) result);
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
    return NULL;
}

JNIEXPORT jobject JNICALL
Java_com_zalvera_nativeservices_glcheck_VulkanCheck_getInfo(JNIEnv *env, jclass clazz) {
    VkApplicationInfo app = {.sType = VK_STRUCTURE_TYPE_APPLICATION_INFO, .apiVersion = VK_API_VERSION_1_0};
    VkInstanceCreateInfo create = {.sType = VK_STRUCTURE_TYPE_INSTANCE_CREATE_INFO, .pApplicationInfo = &app};
    VkInstance instance = VK_NULL_HANDLE;
    VkPhysicalDevice device;
    VkPhysicalDeviceProperties props;
    uint32_t count = 1;

    VkResult result = vkCreateInstance(&create, NULL, &instance);
    if (result != VK_SUCCESS)
        return fail(env, VK_NULL_HANDLE, "vkCreateInstance", result);
    result = vkEnumeratePhysicalDevices(instance, &count, &device);
    if (result == VK_INCOMPLETE)
        result = VK_SUCCESS;
    if (result != VK_SUCCESS || count == 0)
        return fail(env, instance, count == 0 ? "vkEnumeratePhysicalDevices (no device)" : "vkEnumeratePhysicalDevices", result);
    vkGetPhysicalDeviceProperties(device, &props);
    vkDestroyInstance(instance, NULL);

    jclass infoClass = (*env)->FindClass(env, "com/zalvera/nativeservices/glcheck/VulkanInfo");
    if (infoClass == NULL)
        return NULL;
    jobject info = (*env)->NewObject(env, infoClass, (*env)->GetMethodID(env, infoClass, "<init>", "()V"));
    if (info == NULL)
        return NULL;
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, infoClass, "vendorId", "J"), props.vendorID);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, infoClass, "deviceId", "J"), props.deviceID);
    (*env)->SetLongField(env, info, (*env)->GetFieldID(env, infoClass, "driverVersion", "J"), props.driverVersion);
    (*env)->SetObjectField(env, info, (*env)->GetFieldID(env, infoClass, "deviceName", "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, props.deviceName));
    return info;
}
