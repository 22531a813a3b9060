/*
 * Immutable holder of a group name, as returned by DWSimplifiedResourceUtils.getGroupName.
 */
package com.drarenor.resource.simplified;

/**
 * 代码位置所属的组
 */
public class DWSimplifiedGroupLocationInfo {

    private final String name;

    public DWSimplifiedGroupLocationInfo(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
