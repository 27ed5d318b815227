// Stand-in for the maker's log module: who caused an operation log entry.
package com.af.v4.system.common.log.enums;

public enum OperatorType {
    SYSTEM
}
