package unnamed;

/**
 * Api response wrapping a user profile
 */
public class UserResponse {
    /**
     * Stays null until a user is assigned.
     */
    public UserProfile user;
}
