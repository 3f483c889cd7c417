package com.sf.script;

import com.sf.flat.support.utils.XFramework;

public class EVHelper {
    /**
     * The maker's own test phones carry the system property persist.sf.own_phone=1.
     */
    public static boolean isSFOwnPhone() {
        // Anything but exactly "1", including a null from prop, counts as false.
        return "1".equals(XFramework.prop("persist.sf.own_phone"));
    }
}
