package com.bririrex.app.sdk.contast;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.utils.StringUtils;

/**
 * Feature rules that hang on the camera's firmware version or kind.
 */
public class VerConstant {

    /**
     * True for a camera whose firmware (displayVersion, "v2.1.0.3" or "2.1.0.3") is older than
     * major version 3; false when the version is unknown.
     */
    public static boolean isLowerDdpCamV3(Device dev) {
        String ver = dev.displayVersion;
        if (StringUtils.isEmpty(ver)) {
            return false;
        }
        if (ver.startsWith("v") || ver.startsWith("V")) {
            ver = ver.substring(1);
        }
        int end = 0;
        while (end < ver.length() && Character.isDigit(ver.charAt(end))) {
            end++;
        }
        return end > 0 && Integer.parseInt(ver.substring(0, end)) < 3;
    }

    /**
     * True for a camera with a rear ("post") camera joined to it.
     */
    public static boolean isSupportPostCam(Device dev) {
        return dev.isAssociated();
    }
}
