package com.raldefen.apps.inputstickutility.scan;

// TODO skeleton: written by its work package
public class ScanListSectionItem implements ScanListItem {

    public ScanListSectionItem(String title) {
    }

    public String getTitle() {
        throw new UnsupportedOperationException("not written yet");
    }

    @Override
    public boolean isSection() {
        throw new UnsupportedOperationException("not written yet");
    }
}
