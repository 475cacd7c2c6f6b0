/*
 * Marks a scan-list row as either a section header or a device entry.
 */
package com.raldefen.apps.inputstickutility.scan;

public interface ScanListItem {
    public boolean isSection();

}
