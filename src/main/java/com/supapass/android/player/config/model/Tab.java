package com.supapass.android.player.config.model;

import java.io.Serializable;
import java.util.List;

/**
 * One channel tab of an artist's configuration, as the content server sends it.
 */
public class Tab implements Serializable {

    private TabType type;
    private String title;
    private List<Group> groups;

    public TabType getType() {
        return type;
    }

    /**
     * Never null; empty means the tab's default title.
     */
    public String getTitle() {
        return title == null ? "" : title;
    }

    public List<Group> getGroups() {
        return groups;
    }
}
