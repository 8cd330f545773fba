package com.supapass.android.player.config.model;

/**
 * Kinds of channel tab and of list item in an artist's configuration.
 */
public enum TabType {
    INFO, AUDIO, VIDEO, VIP, SOCIAL, FAVOURITES, LIST, BUNDLES, WEB
}
