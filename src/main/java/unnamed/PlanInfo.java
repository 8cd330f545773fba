/*
 * Holds a plan's fields for reading only; they are package-private and have no setters here.
 */
package unnamed;

/**
 * A bundle's subscription plan as the API describes it.
 */
public class PlanInfo {
	Integer id;
	String sku;
	String status;
	/**
	 * The price in millionths of a unit of priceCurrencyCode, so 1990000 is 1.99.
	 */
	Long priceAmountMicros;
	String priceCurrencyCode;
	String subscriptionPeriod;
	String freeTrialPeriod;

	public Integer getId() {
		return id;
	}

	public String getSku() {
		return sku;
	}

	public String getStatus() {
		return status;
	}

	public Long getPriceAmountMicros() {
		return priceAmountMicros;
	}

	public String getPriceCurrencyCode() {
		return priceCurrencyCode;
	}

	public String getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	public String getFreeTrialPeriod() {
		return freeTrialPeriod;
	}
}
