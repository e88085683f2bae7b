/*
 * Gives each background job a status string, a thread and a stop flag. run records the current
 * thread, calls the subclass's execute, turns any exception into the status and then clears the
 * thread, so isRunning stays true from startTask until execute ends. Every setStatus goes through
 * the manager's report. exec starts a child process and waits for it; an interrupt from stop
 * destroys the process and ends with a Stopped status.
 */
package lah.tasks;

import java.io.File;

import lah.utils.TaskListener;

/**
 * A job run in the background; each change of its status is reported to the environment.
 */
public abstract class Task implements Runnable, TaskListener {

    protected final TaskManager manager;
    private volatile String status = "Waiting";
    volatile Thread thread;
    volatile boolean stopped;

    protected Task(final TaskManager manager) {
        this.manager = manager;
    }

    public abstract String getDescription();

    public String getStatus() {
        return status;
    }

    public File getLogFile() {
        return null;
    }

    public boolean isRunning() {
        return thread != null;
    }

    protected void setStatus(final String status) {
        this.status = status;
        manager.report(this);
    }

    protected abstract void execute() throws Exception;

    @Override
    public void run() {
        thread = Thread.currentThread();
        // Cleared here so that a task run again after a stop is not stopped at once.
        stopped = false;
        try {
            execute();
        } catch (final Exception e) {
            // Exceptions with no message fall back to toString, which at least names the class.
            setStatus(e.getMessage() == null ? e.toString() : e.getMessage());
        } finally {
            thread = null;
        }
    }

    void stop() {
        stopped = true;
        // Read once into a local so the field cannot turn null between the check and the
        // interrupt.
        final Thread running = thread;
        if (running != null)
            running.interrupt();
    }

    /**
     * Runs a program with no terminal: its input is closed, its output dropped.
     */
    protected int exec(final ProcessBuilder builder) throws Exception {
        final Process process = builder.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
        // Closing the child's input gives it end of input, so a program that reads from it does
        // not wait forever.
        process.getOutputStream().close();
        try {
            return process.waitFor();
        } catch (final InterruptedException e) {
            process.destroy();
            throw new Exception("Stopped");
        }
    }

}
