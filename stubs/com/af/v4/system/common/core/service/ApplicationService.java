// Stand-in for the maker's core module: facts about the running application.
package com.af.v4.system.common.core.service;

import com.af.v4.system.common.core.enums.OSType;

public class ApplicationService {

    public static OSType getOSType() {
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("linux")) {
            return OSType.LINUX;
        } else if (osName.contains("windows")) {
            return OSType.WINDOWS;
        } else if (osName.contains("mac")) {
            return OSType.MAC;
        }
        return OSType.OTHER;
    }
}
