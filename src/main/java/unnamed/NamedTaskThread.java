package unnamed;

/**
 * A named thread that runs one task and logs the task's failure instead of passing it on.
 */
public abstract class NamedTaskThread
    extends Thread
{
    private static final Logger log = new Logger(NamedTaskThread.class.getSimpleName());

    public NamedTaskThread(String name)
    {
        super(name);
    }

    protected abstract void runTask();

    @Override
    public final void run()
    {
        try
        {
            runTask();
        }
        catch (Throwable taskFailure)
        {
            if (log.isWarnEnabled())
            {
                log.warn("run()", "task of thread '" + getName() + "' failed", taskFailure);
            }
        }
    }
}
