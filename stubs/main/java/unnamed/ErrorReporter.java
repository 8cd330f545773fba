// Stand-in for the crash-reporting host: it logs what it is given and sends nothing.
package unnamed;

public class ErrorReporter {
    private final String owner;
    private final Logger logger;

    public ErrorReporter(Object owner, Logger logger) {
        this(owner.getClass().getSimpleName(), logger);
    }

    public ErrorReporter(String owner, Logger logger) {
        this.owner = owner;
        this.logger = logger;
    }

    public static void prepare() {
    }

    public static void init() {
    }

    public void report(String msg) {
        logger.error(owner, msg);
    }

    public void report(String msg, Throwable t) {
        logger.error(owner + ": " + msg, t);
    }

    public void report(String method, String msg, Throwable t) {
        logger.error(owner + "." + method, msg, t);
    }

    public void reportError(String method, String msg, Throwable t) {
        report(method, msg, t);
    }

    public void reportFrom(String method, String msg, Throwable t) {
        report(method, msg, t);
    }

    public void reportMessage(String msg) {
        report(msg);
    }

    public void error(String msg, Throwable t) {
        report(msg, t);
    }
}
