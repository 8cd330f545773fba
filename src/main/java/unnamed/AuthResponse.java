/*
 * Plain data holder for an auth reply: a key, the user profile and an agreements flag.
 */
package unnamed;

public class AuthResponse {
    public String authKey;
    public UserProfile user;
    public Boolean userAgreementsRequired;
}
