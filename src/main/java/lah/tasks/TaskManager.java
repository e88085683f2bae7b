/*
 * Keeps one manager per environment, together with the task groups it creates and starts. addTask
 * builds either one compilation task or an installation task over one package task per argument,
 * adds the group, reports the main task and starts it on a new thread. Groups change under the
 * manager's lock, while getTaskGroups hands out the copy last taken by updateTaskGroups, so
 * readers see groups only as of that update. pause silences reports to the environment until the
 * next update.
 */
package lah.tasks;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The task groups of an environment, run in the background.
 */
public class TaskManager {

    /**
     * Weak keys let an environment and its manager be collected once nothing else holds the
     * environment.
     */
    private static final Map<Environment2, TaskManager> managers = new WeakHashMap<Environment2, TaskManager>();

    final Environment2 environment;
    private final List<TaskGroup> groups = new ArrayList<TaskGroup>();
    /**
     * The manager only ever replaces this list and never edits it.
     */
    private List<TaskGroup> shownGroups = new ArrayList<TaskGroup>();
    private volatile boolean paused;

    private TaskManager(final Environment2 environment) {
        this.environment = environment;
    }

    public static synchronized TaskManager getInstance(final Environment2 environment) {
        TaskManager manager = managers.get(environment);
        if (manager == null)
            managers.put(environment, manager = new TaskManager(environment));
        return manager;
    }

    public synchronized void addTask(final TaskType type, final String[] arguments) {
        final List<Task> tasks = new CopyOnWriteArrayList<Task>();
        final Task mainTask;
        // Any type other than COMPILE is treated as a list of package names. A compile group gets
        // an empty child list.
        if (type == TaskType.COMPILE)
            mainTask = new CompilationTask(this, arguments);
        else {
            for (final String packageName : arguments)
                tasks.add(new PackageTask(this, packageName));
            mainTask = new InstallationTask(this, tasks);
        }
        groups.add(new TaskGroup(mainTask, tasks));
        report(mainTask);
        startTask(mainTask);
    }

    public void startTask(final Task task) {
        final Thread thread = new Thread(task);
        // Set before start, so isRunning is already true when this returns, even before the new
        // thread reaches run.
        task.thread = thread;
        thread.start();
    }

    public synchronized void removeTask(final Task task, final boolean stop) {
        for (final Iterator<TaskGroup> i = groups.iterator(); i.hasNext(); ) {
            final TaskGroup group = i.next();
            // A main task takes its whole group with it. Any other task is dropped from every
            // group's child list, which a running installation then skips.
            if (group.getMainTask() == task)
                i.remove();
            else
                group.getTasks().remove(task);
        }
        if (stop)
            task.stop();
    }

    public List<TaskGroup> getTaskGroups() {
        return shownGroups;
    }

    /**
     * Brings the list that {@link #getTaskGroups()} shows up to date.
     */
    public synchronized void updateTaskGroups(final Set<TaskGroup> changedGroups) {
        paused = false;
        shownGroups = new ArrayList<TaskGroup>(groups);
    }

    /**
     * Reports no updates until the list is brought up to date again.
     */
    public void pause() {
        paused = true;
    }

    public String getPackageUrl(final String packageName) {
        try {
            // The trimmed server asset is a URL prefix: prefix P and package x give Px.tar.xz. Any
            // failure to read it surfaces as an unchecked exception carrying only the message.
            return environment.readAsset("server").trim() + packageName + ".tar.xz";
        } catch (final Exception e) {
            throw new RuntimeException(e.getMessage());
        }
    }

    void report(final Task task) {
        if (!paused)
            environment.onTaskUpdated(task);
    }

}
