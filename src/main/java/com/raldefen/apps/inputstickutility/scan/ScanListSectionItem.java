package com.raldefen.apps.inputstickutility.scan;

/**
 * Header row of the scan list ("saved devices", "available devices").
 */
public class ScanListSectionItem implements ScanListItem {

    private String mTitle;

    public ScanListSectionItem(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    @Override
    public boolean isSection() {
        return true;
    }
}
