package unnamed;

/**
 * One post of the artist on a social network, as the social posts API lists it.
 */
public class SocialPost {
    public String body;
    public String link;
    public String image;
    public String network;
    public String account;
    public Long createdAt;

    public String getBody() {
        return body;
    }

    public String getLink() {
        return link;
    }

    public String getImage() {
        return image;
    }

    public String getNetwork() {
        return network;
    }

    public String getAccount() {
        return account;
    }

    public Long getCreatedAt() {
        return createdAt;
    }
}
