/*
 * Holds a downloaded song's name and display size as two strings set once in the constructor.
 */
package model;

/**
 * A downloaded file: its name and its size as shown.
 */
public class LocalSongItem {
    private String name;
    private String size;

    public LocalSongItem(String name, String size) {
        this.name = name;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getSize() {
        return size;
    }
}
