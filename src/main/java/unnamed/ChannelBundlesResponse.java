package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer listing a channel's bundles with their plans.
 */
public class ChannelBundlesResponse {
	List<BundleInfo> bundles;

	public List<BundleInfo> getBundles() {
		return bundles;
	}

	public List<Integer> getListOfBundleIds() {
		if (bundles == null) {
			return null;
		}
		List<Integer> ids = new ArrayList<>();
		for (BundleInfo bundle : bundles) {
			ids.add(bundle.getId());
		}
		return ids;
	}
}
