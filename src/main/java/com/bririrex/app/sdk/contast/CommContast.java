package com.bririrex.app.sdk.contast;

public class CommContast {
    /**
     * True when this build has no driving-journey data (no drive-data download, no journey sync
     * with the cloud). This plug-in syncs journeys, so it is false.
     */
    public static boolean notSportJourneyData = false;
}
