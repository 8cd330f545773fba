package unnamed;

/**
 * Attached only to the download of the last collection's image.
 */
final class LibrarySyncer$4$1$1 implements Runnable {
	final LibrarySyncer$4$1 batchTask;

	LibrarySyncer$4$1$1(LibrarySyncer$4$1 batchTask) {
		this.batchTask = batchTask;
	}

	@Override
	public final void run() {
		if (batchTask.batch.syncer.syncLogger.isInfoEnabled()) {
			final DebugLogger logger = batchTask.batch.syncer.syncLogger;
			new StringBuilder("synced last video collection image, stats:").append(batchTask.batch.syncer.imageDownloader.getStats());
		}
	}
}
