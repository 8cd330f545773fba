/*
 * Plain holder of a bundle's fields as the API sends them; each getter returns its field as
 * stored, or null when absent.
 */
package unnamed;

import java.util.List;

/**
 * A bundle as the API describes it; accessTypeCode is an AccessType name.
 */
public class BundleInfo {
	Integer id;
	String uniqueName;
	String title;
	String description;
	String imageUrl;
	String status;
	/**
	 * Kept as the raw string; this class does not convert it to AccessType.
	 */
	String accessTypeCode;
	List<PlanInfo> plans;

	public Integer getId() {
		return id;
	}

	public String getUniqueName() {
		return uniqueName;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public String getStatus() {
		return status;
	}

	public String getAccessTypeCode() {
		return accessTypeCode;
	}

	public List<PlanInfo> getPlans() {
		return plans;
	}
}
