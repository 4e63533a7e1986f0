package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * The cloud-storage bucket and keys the camera uploads with (DEV_S3_BUCKET_AUTH_GET).
 */
public class S3AuthInfo {
    public String bucket;
    public String accessKey;
    public String secretAccessKey;
    public String syncTime;
    public int syncTimeZone;
    public String syncTimeZoneId;
}
