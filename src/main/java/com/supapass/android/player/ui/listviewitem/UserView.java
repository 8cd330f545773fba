package com.supapass.android.player.ui.listviewitem;

/**
 * The author of a comment as a comment row shows it.
 */
public class UserView {
    private final int id;
    private final String username;

    public UserView(int id, String username) {
        this.id = id;
        this.username = username;
    }

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
}
