/*
 * Callback that receives a loaded user profile together with library sync statistics.
 */
package unnamed;

public interface UserCallback {
	public void onUserLoaded(UserProfile user, LibrarySyncer.SyncStats syncStats);
}
