package unnamed;

/**
 * Settings a player is created with.
 */
public final class PlayerConfiguration {
    private final String userAgent;

    public PlayerConfiguration(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
