package com.supapass.android.player.config.model;

import java.io.Serializable;

/**
 * An entry of a list tab, such as a web page; a locked one needs a sign-in or a subscription.
 */
public class ListItem implements Serializable {

    private TabType type;
    private Boolean locked;
    private String url;
    private String title;

    public TabType getType() {
        return type;
    }

    public Boolean getLocked() {
        return locked;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }
}
