package com.bririrex.app.sdk.framework.language;

import com.bririrex.app.sdk.contast.DateFormateConstant;

public class VTimeFormat {

    /**
     * The user's full date-time pattern, date part first, then a space and the time part.
     */
    public static String getUserFull() {
        return DateFormateConstant.getFull();
    }
}
