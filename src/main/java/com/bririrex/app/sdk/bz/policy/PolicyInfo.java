package com.bririrex.app.sdk.bz.policy;

/**
 * States of the privacy policy of a device (CommonUtil keeps them per device id).
 */
public class PolicyInfo {
    public static final int POLICYTYPE_AGREE = 1;
}
