/*
 * Mutable holder for one channel as parsed by AppUtils.loadChannels: numeric id, display name,
 * alternate name (empty when absent), logo URL, stream links and category. The constructor and
 * setStreams keep the list reference they are given rather than copying it. Later changes to that
 * list therefore show through getStreams, and the getter hands out the same list for callers to
 * change.
 */
package com.lanvarel.tv;

import java.util.List;

public class Channel{

    private int id;
    private String name;
    private String altName;
    private String imageUrl;
    private List<StreamLink> streams;
    /**
     * loadChannels gives each channel its own Category instance, so compare categories by getId
     * rather than by reference.
     */
    private Category category;

    public Channel(int id, String name, String altName, String imageUrl, List<StreamLink> streams, Category category) {
        this.id = id;
        this.name = name;
        this.altName = altName;
        this.imageUrl = imageUrl;
        this.streams = streams;
        this.category = category;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAltName() {
        return altName;
    }

    public void setAltName(String altName) {
        this.altName = altName;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public List<StreamLink> getStreams() {
        return streams;
    }

    public void setStreams(List<StreamLink> streams) {
        this.streams = streams;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }
}
