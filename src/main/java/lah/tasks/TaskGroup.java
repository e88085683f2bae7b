package lah.tasks;

import java.util.List;

/**
 * A main task and the tasks it runs, shown as the rows under it.
 */
public class TaskGroup {

    private final Task mainTask;
    private final List<Task> tasks;

    TaskGroup(final Task mainTask, final List<Task> tasks) {
        this.mainTask = mainTask;
        this.tasks = tasks;
    }

    public Task getMainTask() {
        return mainTask;
    }

    public List<Task> getTasks() {
        return tasks;
    }

}
