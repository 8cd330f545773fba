package unnamed;

/**
 * Gives the app's db helper.
 */
public interface DatabaseHelperProvider {
	DatabaseHelper getDatabaseHelper();
}
