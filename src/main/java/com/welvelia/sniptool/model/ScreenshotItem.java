/*
 * One row of a screenshot list: a file name in the listed folder and its selected flag, or, for a
 * header row, the title of the day that the files below it were taken.
 */
package com.welvelia.sniptool.model;

public class ScreenshotItem {
    private String name;
    private boolean selected = false;
    private boolean header;

    public ScreenshotItem(String name, boolean header) {
        this.name = name;
        this.header = header;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }
}
