/*
 * Names the two kinds of group that TaskManager.addTask creates.
 */
package lah.tasks;

public enum TaskType {
    COMPILE, INSTALL_PACKAGE
}
