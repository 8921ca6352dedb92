/*
 * Describes one step of a scheduler job: the class to run, its module or plugin, parameter text,
 * status, priority and comment. Field-level JAXB access binds the private fields directly. The
 * setters return this, so SchedulerTaskDao can build a step from a row in one chained expression.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * Задача задания планировщика: класс задачи модуля (или плагина) с параметрами. Задачи задания
 * выполняются по порядку, каждая - после окончания предыдущей.
 */
@XmlAccessorType( XmlAccessType.FIELD )
public class DependentTask {

    /**
     * Shown in lists, joined into the job title on load, and written to the run log for each run.
     */
    private String title;
    /**
     * Scheduler loads this class through DynamicCodeManager, casts it to SchedulerTask and calls
     * its no-argument constructor, so the class must satisfy both.
     */
    private String className;
    /** Код модуля (плагина), -2 - модуль ещё не выбран. */
    private int moduleId = -2;
    /**
     * Stored and loaded with the step; Scheduler itself does not read it.
     */
    private boolean plugin;
    /**
     * Scheduler skips any step that is not ENABLED, and the DAO stores ENABLED when this is null.
     */
    private TaskStatus taskStatus = TaskStatus.ENABLED;
    /** Текст параметров "ключ=значение" по строкам. */
    private String params;
    /** Приоритет, 0 - приоритет задания. */
    private int priority;
    /**
     * Stored as "" when null.
     */
    private String comment;

    /**
     * JAXB needs a no-argument constructor to create instances.
     */
    public DependentTask() {
    }

    public String getTitle() {
        return title;
    }

    public DependentTask setTitle( String title ) {
        this.title = title;
        return this;
    }

    public String getClassName() {
        return className;
    }

    public DependentTask setClassName( String className ) {
        this.className = className;
        return this;
    }

    public int getModuleId() {
        return moduleId;
    }

    public DependentTask setModuleId( int moduleId ) {
        this.moduleId = moduleId;
        return this;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public DependentTask setPlugin( boolean plugin ) {
        this.plugin = plugin;
        return this;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public DependentTask setTaskStatus( TaskStatus taskStatus ) {
        this.taskStatus = taskStatus;
        return this;
    }

    public String getParams() {
        return params;
    }

    public DependentTask setParams( String params ) {
        this.params = params;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public DependentTask setPriority( int priority ) {
        this.priority = priority;
        return this;
    }

    public String getComment() {
        return comment;
    }

    public DependentTask setComment( String comment ) {
        this.comment = comment;
        return this;
    }
}
