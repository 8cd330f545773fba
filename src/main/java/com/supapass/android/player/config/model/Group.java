package com.supapass.android.player.config.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * A group of list items within a tab of an artist's configuration.
 */
public class Group implements Serializable {

    private List<ListItem> items;

    public List<ListItem> getItems() {
        return items == null ? Collections.<ListItem>emptyList() : items;
    }
}
