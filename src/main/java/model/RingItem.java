/*
 * Carries a ring's four text values, set once in the constructor and read through getters; there
 * are no setters, so an item never changes after it is built.
 */
package model;

import java.util.Objects;

/**
 * One ring: its name, file URL, play count and duration as shown. Two items are the same ring
 * when name and URL match.
 */
public class RingItem {
    private String name;
    private String url;
    private String play;
    private String size;

    public RingItem(String name, String url, String play, String size) {
        this.name = name;
        this.url = url;
        this.play = play;
        this.size = size;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public String getPlay() {
        return play;
    }

    public String getSize() {
        return size;
    }

    @Override
    public boolean equals(Object o) {
        // instanceof is false for null and for other types, so equals(null) returns false, while a
        // subclass instance passes this check.
        if (!(o instanceof RingItem)) {
            return false;
        }
        RingItem other = (RingItem) o;
        // Objects.equals treats two null names or URLs as equal instead of throwing, and hashCode
        // hashes the same two fields, so equal items share a hash bucket.
        return Objects.equals(name, other.name) && Objects.equals(url, other.url);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, url);
    }
}
