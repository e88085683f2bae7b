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
        setStatus("Installing");
        int installed = 0;
        for (final Task task : tasks)
            if (!stopped && tasks.contains(task)) {
                task.run();
                if (PackageTask.INSTALLED.equals(task.getStatus()))
                    installed++;
            }
        setStatus(installed == tasks.size() ? "All packages installed"
                : "Installed " + installed + " of " + tasks.size() + " packages");
    }

}
