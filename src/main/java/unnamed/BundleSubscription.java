package unnamed;

/**
 * One of the user's bundle subscriptions, as the API sends it with the user.
 */
public class BundleSubscription {
	public Integer artistId;
	public String bundleUniqueName;
	public String status;

	@Override
	public String toString() {
		return "BundleSubscription{artistId=" + artistId + ", bundleUniqueName='" + bundleUniqueName + "', status='" + status + "'}";
	}
}
