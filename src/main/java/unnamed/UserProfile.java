/*
 * User profile data from API replies: identifiers, image url, channel and bundle subscriptions,
 * and agreement tickboxes keyed by channel unique name.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * User Object/Profile for api responses
 */
public class UserProfile {
    public String uid;
    public Integer id;
    public String imageUrl;
    public List<Integer>                                  channelSubscriptions;
    public List<BundleSubscription>                       bundleSubscriptions;
    public Map<String, SignupRequest.EulaTickboxes>       agreementsByChannelUniqueName;

    /**
     * Leaves out id and bundleSubscriptions, so those never appear in this text.
     */
    @Override public String toString() {
        return "User{" +
                "uid='" + uid + '\'' +
                ", imageUrl='" + imageUrl + '\'' +
                ", channelSubscriptions=" + channelSubscriptions +
                ", agreementsByChannelUniqueName=" + agreementsByChannelUniqueName +
                '}';
    }
}
