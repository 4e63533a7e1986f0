package com.bririrex.app.sdk.bz.devmgr.model;

/**
 * The use of the camera's SD card as the camera last reported it (sizes in bytes), and the
 * health of a smart card.
 */
public class RemoteResStatis {
    public long storeAllSize;
    public long freeSize;
    public long gWarnSize;
    public long nbSize;
    public long playbackSize;
    public long playbackRemainSize;
    public long otherSize;
    public long lastUpdateTime;
    public long singleVideoSize;
    public long singleImageSize;
    public int nbNum;
    public int gWarnNum;
    public int iamgeNum;
    public int totalweartime;
    public int degreeOfWear;
    public double remainlifeTimedegree;
    public boolean isSDcardFormating;
    /** The image count comes from DEV_QUERY_EVENT_NUM (reset on format). */
    public boolean isUseNewStatis;

    // smart card
    public boolean isSmartCard;
    public int backUpBlockUsedNum;
    public int backUpBlockSpareNum;
    public int lifeTime;
    public int consumeLifeTime;
    public int spareLifeTime;

    public void clearSmartInfo() {
        isSmartCard = false;
        backUpBlockUsedNum = 0;
        backUpBlockSpareNum = 0;
        lifeTime = 0;
        consumeLifeTime = 0;
        spareLifeTime = 0;
    }
}
