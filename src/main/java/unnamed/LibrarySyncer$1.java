package unnamed;

final class LibrarySyncer$1 extends Thread {
	final LibrarySyncer syncer;
	final boolean forceSync;
	final String tag;
	final SyncObserver observer;
	final DownloadHelper downloadHelper;
	final String userId;
	final SyncObserver secondaryObserver;
	final LibrarySyncer.SyncStage stage;

	/**
	 * tag, both observers and stage are always null here, so syncAll2 runs without observers and
	 * without a stage.
	 */
	LibrarySyncer$1(LibrarySyncer syncer, boolean forceSync, DownloadHelper downloadHelper, String userId) {
		this.syncer = syncer;
		this.forceSync = forceSync;
		this.tag = null;
		this.observer = null;
		this.downloadHelper = downloadHelper;
		this.userId = userId;
		this.secondaryObserver = null;
		this.stage = null;
	}

	@Override
	public final void run() {
		// Catching Throwable ends the thread normally on any sync failure, instead of leaving an
		// uncaught exception.
		try {
			syncer.syncAll2(observer, downloadHelper, userId, secondaryObserver, stage);
		} catch (Throwable e) {
			if (syncer.syncLogger.isInfoEnabled()) {
				final DebugLogger logger = syncer.syncLogger;
			}
		}
	}
}
