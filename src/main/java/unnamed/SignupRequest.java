/*
 * Signup payload holding email, password and agreement tickboxes. Because EulaTickboxes extends
 * MarketingTickboxes, one object carries both the EULA and the marketing choices.
 */
package unnamed;

public class SignupRequest {

    String email;
    String password;
    EulaTickboxes userAgreementTickboxes;

    public SignupRequest(String email, String password, EulaTickboxes tickboxes) {
        this.email = email;
        this.password = password;
        this.userAgreementTickboxes = tickboxes;
    }

    public static class EulaTickboxes extends MarketingTickboxes {
        /**
         * Boolean wrappers allow null, so an unset tickbox stays distinct from false.
         */
        public Boolean channelEulaAgreed;
        public Boolean supapassEulaAgreed;
    }

    public static class MarketingTickboxes {
        public Boolean channelMarketingOptIn;
        public Boolean supapassMarketingOptIn;
    }
}
