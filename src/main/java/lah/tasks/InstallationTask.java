/*
 * Runs a list of package tasks in turn on its own thread and sums up how many ended installed.
 */
package lah.tasks;

import java.util.List;

/**
 * Installs its packages one after another.
 */
class InstallationTask extends Task {

    private final List<Task> tasks;

    InstallationTask(final TaskManager manager, final List<Task> tasks) {
        super(manager);
        this.tasks = tasks;
    }

    @Override
    public String getDescription() {
        return "Install " + tasks.size() + " packages";
    }

    @Override
    protected void execute() {
        int installed = 0;
        // One installation at a time: they share busybox and the work path
        synchronized (InstallationTask.class) {
            setStatus("Installing");
            for (final Task task : tasks)
                if (!stopped && tasks.contains(task)) {
                    task.run();
                    if (PackageTask.INSTALLED.equals(task.getStatus()))
                        installed++;
                }
        }
        // Only statuses exactly equal to the installed marker count, so with 3 tasks and 2
        // installed the status reads Installed 2 of 3 packages.
        setStatus(installed == tasks.size() ? "All packages installed"
                : "Installed " + installed + " of " + tasks.size() + " packages");
    }

}
