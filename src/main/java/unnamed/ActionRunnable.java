package unnamed;

/**
 * A Runnable whose failures are logged instead of ending the thread or executor that runs it.
 */
public abstract class ActionRunnable implements Runnable {
    private static final Logger logger = new Logger("ActionRunnable");

    public abstract void runAction();

    @Override
    public void run() {
        try {
            runAction();
        } catch (RuntimeException e) {
            logger.error("run()", "runAction() threw", e);
        }
    }
}
