// Stand-in for the maker's core module: the operating system the program runs on.
package com.af.v4.system.common.core.enums;

public enum OSType {
    LINUX,
    WINDOWS,
    MAC,
    OTHER
}
