// Stand-in for the maker's log module: the kind of business an operation log entry records.
package com.af.v4.system.common.log.enums;

public enum BusinessType {
    LOGIC
}
