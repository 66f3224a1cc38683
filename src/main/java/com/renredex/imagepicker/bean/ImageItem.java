/*
 * One picture of the device's image store as the picker lists and selects it: its file path, its
 * display name and when it was added. Two items are the same picture when their paths match, so a
 * selection survives a reload of the image set.
 */
package com.renredex.imagepicker.bean;

public class ImageItem {

    public String path;
    public String name;
    /**
     * Seconds since the epoch at which the picture was added to the store.
     */
    public long time;

    public ImageItem(String path, String name, long time) {
        this.path = path;
        this.name = name;
        this.time = time;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ImageItem)) {
            return false;
        }
        ImageItem other = (ImageItem) o;
        return path == null ? other.path == null : path.equals(other.path);
    }

    @Override
    public int hashCode() {
        return path == null ? 0 : path.hashCode();
    }
}
