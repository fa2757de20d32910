/*
 * Keeps a single static network type, shared by all instances, and sends OnNetworkChanged to Unity
 * with its id whenever a recomputed value differs. A check runs on subscribe and on every
 * connectivity-change broadcast while registered. The type is first derived from network
 * capabilities, with cellular subtypes mapped to generations. If that yields none or unknown, the
 * older active-network API is tried. A registration flag makes repeated subscribe or unsubscribe
 * calls no-ops.
 */
package com.zalvera.nativeservices.internal;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.zalvera.nativeservices.core.CoreUtils;

public class NativeServicesRuntimeReceiver extends BroadcastReceiver {
    private static final String TAG = "RuntimeReceiver";
    private static final String NETWORK_STATE_CHANGE_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    private static NetworkType mNetworkType = NetworkType.UNKNOWN;
    /**
     * Per instance; unregisterReceiver throws IllegalArgumentException for a receiver that is not
     * registered, so this flag keeps unsubscribe from reaching it twice.
     */
    private boolean mIsRegistered = false;

    /**
     * True if any network has validated internet capability, or if any network is a VPN regardless
     * of validation; a null manager counts as disconnected.
     */
    private static boolean isConnected(ConnectivityManager manager) {
        if (manager == null) {
            return false;
        }

        boolean isConnected = false;

        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            isConnected |= capabilities != null && ((capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
        }

        return isConnected;
    }

    /**
     * Uses only the active network's NetworkInfo; a connected mobile network whose subtype is not
     * listed, or any other network type, falls through to UNKNOWN.
     */
    private static NetworkType getNetworkTypeOldImpl(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = manager != null ? manager.getActiveNetworkInfo() : null;
            boolean isConnected = activeNetwork != null && activeNetwork.isConnected() && activeNetwork.isAvailable();

            if (!isConnected) {
                return NetworkType.NONE;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_WIFI) {
                return NetworkType.WIFI;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_ETHERNET) {
                return NetworkType.ETHERNET;
            }

            if (activeNetwork.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (activeNetwork.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:        // ~14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:        // ~50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:        // ~100 kbps
                    case TelephonyManager.NETWORK_TYPE_1xRTT:       // ~50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_IDEN:        // ~25 kbps
                    case TelephonyManager.NETWORK_TYPE_GSM:         // ~ 25 kbps
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:        // ~ 400-7000 kbps
                    case TelephonyManager.NETWORK_TYPE_EHRPD:       // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:      // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:      // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:       // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:       // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:        // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:       // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:      // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:    // ~ 1-2 Mbps
                        return NetworkType.MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_LTE:         // ~ 100 Mbps
                        return NetworkType.MOBILE_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:          // ~ 100 Mbps
                        return NetworkType.MOBILE_5G;
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "Need permission ACCESS_NETWORK_STATE to be added in Manifest");
        }
        return NetworkType.UNKNOWN;
    }

    /**
     * On API 33 and above with READ_BASIC_PHONE_STATE granted, the telephony data network type is
     * used; otherwise the subtype of the connected cellular NetworkInfo is used.
     */
    private static int getCellularType(Context context, ConnectivityManager manager, NetworkInfo networkInfo) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.checkSelfPermission(Manifest.permission.READ_BASIC_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDataNetworkType();
        }
        return networkInfo.getSubtype();
    }

    /**
     * Returns the first connected NetworkInfo on a network with the enum's transport, or null if
     * none is found.
     */
    private static NetworkInfo getConnectionToNetworkType(ConnectivityManager manager, NetworkType networkType) {
        for (Network network : manager.getAllNetworks()) {
            NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
            if (capabilities != null && capabilities.hasTransport(networkType.getTransportType())) {
                NetworkInfo networkInfo = manager.getNetworkInfo(network);
                if (networkInfo != null && networkInfo.isConnected()) {
                    return networkInfo;
                }
            }
        }

        return null;
    }

    private static NetworkType getNetworkType(Context context) {
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // A device can be connected only through a VPN; then no Wi-Fi, Ethernet or cellular
            // match is found, and the method ends with UNKNOWN.
            boolean isConnected = isConnected(manager);
            if (!isConnected) {
                return NetworkType.NONE;
            }

            NetworkInfo connectionInfo;
            if ((connectionInfo = getConnectionToNetworkType(manager, NetworkType.WIFI)) != null) {
                return NetworkType.WIFI;
            }
            if ((connectionInfo = getConnectionToNetworkType(manager, NetworkType.ETHERNET)) != null) {
                return NetworkType.ETHERNET;
            }

            // MOBILE_2G serves only as a probe here: every mobile value maps to cellular
            // transport, so this finds any cellular connection, and the generation is decided by
            // the switch.
            if ((connectionInfo = getConnectionToNetworkType(manager, NetworkType.MOBILE_2G)) != null) {
                int cellularType = getCellularType(context, manager, connectionInfo);
                switch (cellularType) {
                    case TelephonyManager.NETWORK_TYPE_CDMA:        // ~14-64 kbps
                    case TelephonyManager.NETWORK_TYPE_EDGE:        // ~50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_GPRS:        // ~100 kbps
                    case TelephonyManager.NETWORK_TYPE_1xRTT:       // ~50-100 kbps
                    case TelephonyManager.NETWORK_TYPE_IDEN:        // ~25 kbps
                    case TelephonyManager.NETWORK_TYPE_GSM:         // ~ 25 kbps
                        return NetworkType.MOBILE_2G;
                    case TelephonyManager.NETWORK_TYPE_UMTS:        // ~ 400-7000 kbps
                    case TelephonyManager.NETWORK_TYPE_EHRPD:       // ~ 1-2 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:      // ~ 400-1000 kbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:      // ~ 600-1400 kbps
                    case TelephonyManager.NETWORK_TYPE_HSDPA:       // ~ 2-14 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPAP:       // ~ 10-20 Mbps
                    case TelephonyManager.NETWORK_TYPE_HSPA:        // ~ 700-1700 kbps
                    case TelephonyManager.NETWORK_TYPE_HSUPA:       // ~ 1-23 Mbps
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:      // ~ 5 Mbps
                    case TelephonyManager.NETWORK_TYPE_TD_SCDMA:    // ~ 1-2 Mbps
                        return NetworkType.MOBILE_3G;
                    case TelephonyManager.NETWORK_TYPE_IWLAN:
                    case TelephonyManager.NETWORK_TYPE_LTE:         // ~ 100 Mbps
                        return NetworkType.MOBILE_4G;
                    case TelephonyManager.NETWORK_TYPE_NR:          // ~ 100 Mbps
                        return NetworkType.MOBILE_5G;
                    case TelephonyManager.NETWORK_TYPE_UNKNOWN:     // Unknown
                    default:
                        return NetworkType.UNKNOWN;
                }
            }
        } catch (SecurityException ex) {
            Log.e(TAG, "Need permission ACCESS_NETWORK_STATE to be added in Manifest");
        }

        return NetworkType.UNKNOWN;
    }

    /**
     * Returns the last recorded id, which is "unknown" until the first check has run.
     */
    public static String getNetworkType() {
        return mNetworkType.getId();
    }

    private void onNetworkStateChanged(Context context) {
        NetworkType networkType = getNetworkType(context);

        // try to get old implementation type
        if (networkType == NetworkType.NONE || networkType == NetworkType.UNKNOWN) {
            networkType = getNetworkTypeOldImpl(context);
        }

        // Because the type is static and compared before sending, a second instance refreshing to
        // the same state sends nothing.
        if (networkType != mNetworkType) {
            mNetworkType = networkType;
            CoreUtils.sendUnityMessage("OnNetworkChanged", mNetworkType.getId());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || context == null || intent.getAction() == null) {
            return;
        }
        // Only the connectivity-change action is handled; any other action is ignored.
        switch (intent.getAction()) {
            case NETWORK_STATE_CHANGE_ACTION:
                onNetworkStateChanged(context);
                break;
        }
    }

    public void subscribe(Context context) {
        if (mIsRegistered) {
            return;
        }

        // The state is refreshed before registering, so the value is current even if no broadcast
        // arrives.
        onNetworkStateChanged(context);

        context.registerReceiver(this, new IntentFilter(NETWORK_STATE_CHANGE_ACTION));
        mIsRegistered = true;
    }

    public void unsubscribe(Context context) {
        if (!mIsRegistered) {
            return;
        }

        context.unregisterReceiver(this);
        mIsRegistered = false;
    }

    private enum NetworkType {
        UNKNOWN("unknown"),
        MOBILE_2G("2g"),
        MOBILE_3G("3g"),
        MOBILE_4G("4g"),
        MOBILE_5G("5g"),
        WIFI("wifi"),
        ETHERNET("ethernet"),
        NONE("none");

        private final String id;

        NetworkType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /**
         * UNKNOWN yields -1, which matches no transport; every value not checked explicitly,
         * including the mobile ones and NONE, yields cellular.
         */
        public int getTransportType() {
            if (this == UNKNOWN) {
                return -1;
            }
            if (this == WIFI) {
                return NetworkCapabilities.TRANSPORT_WIFI;
            }
            if (this == ETHERNET) {
                return NetworkCapabilities.TRANSPORT_ETHERNET;
            }
            return NetworkCapabilities.TRANSPORT_CELLULAR;
        }
    }
}
