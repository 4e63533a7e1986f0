package com.bririrex.app.sdk.bz.devmgr.handler;

import com.bririrex.app.sdk.bz.devmgr.model.Device;
import com.bririrex.app.sdk.contast.VerConstant;

/**
 * What a camera can do, judged from its firmware version.
 */
public class FeatureSupportChecker {

    /**
     * The camera serves thumbnails of its files from firmware version 3 on.
     */
    public static boolean isSupportThumb(Device dev) {
        return !VerConstant.isLowerDdpCamV3(dev);
    }
}
