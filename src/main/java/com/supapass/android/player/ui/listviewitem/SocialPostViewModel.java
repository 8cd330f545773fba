package com.supapass.android.player.ui.listviewitem;

import android.os.Parcel;
import android.os.Parcelable;

import com.supapass.android.player.creativetrade.R;

import java.util.Date;

/**
 * One social-network post of the artist as its row shows it: the account's avatar and name, the
 * text, the date and the network's icon.
 */
public class SocialPostViewModel implements Parcelable {
    private final String body;
    private final String link;
    private final String image;
    private final String network;
    private final String account;
    private final Long createdAt;

    public SocialPostViewModel(String body, String link, String image, String network, String account, Long createdAt) {
        this.body = body;
        this.link = link;
        this.image = image;
        this.network = network;
        this.account = account;
        this.createdAt = createdAt;
    }

    public String getContent() {
        return body;
    }

    public String getAvatarUrl() {
        return image;
    }

    public String getName() {
        return account;
    }

    /**
     * createdAt is in seconds, as the API gives it; null when the post has no date.
     */
    public Date getDate() {
        return createdAt != null ? new Date(createdAt * 1000) : null;
    }

    /**
     * The network's icon, or null when the post names no network.
     */
    public Integer getLikeIconResource() {
        return network != null ? R.drawable.ic_social_network : null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(body);
        dest.writeString(link);
        dest.writeString(image);
        dest.writeString(network);
        dest.writeString(account);
        dest.writeValue(createdAt);
    }

    public static final Creator<SocialPostViewModel> CREATOR = new Creator<SocialPostViewModel>() {
        @Override
        public SocialPostViewModel createFromParcel(Parcel in) {
            return new SocialPostViewModel(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), (Long) in.readValue(Long.class.getClassLoader()));
        }

        @Override
        public SocialPostViewModel[] newArray(int size) {
            return new SocialPostViewModel[size];
        }
    };
}
