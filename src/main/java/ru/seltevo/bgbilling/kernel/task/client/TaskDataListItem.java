/*
 * Wraps a DependentTask for a list component: the list shows the step's title through toString,
 * and callers get the bean back with getDependentTask.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;

/**
 * Элемент списка задач задания в TaskEditor.
 */
public class TaskDataListItem {

    private final DependentTask dependentTask;

    public TaskDataListItem( DependentTask dependentTask ) {
        this.dependentTask = dependentTask;
    }

    public DependentTask getDependentTask() {
        return dependentTask;
    }

    @Override
    public String toString() {
        return dependentTask.getTitle();
    }
}
