package unnamed;

/**
 * Who may open a bundle's content: anyone, a signed-in user, or a paying subscriber.
 */
public enum AccessType {
	ANONYMOUS, REGISTERED, PAID
}
