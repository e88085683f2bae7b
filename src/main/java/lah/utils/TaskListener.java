package lah.utils;

/**
 * What an environment is told about when a task changes.
 */
public interface TaskListener {
}
