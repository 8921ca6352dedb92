/*
 * Carries one scheduler job between client, service and server: its run time as five bit masks,
 * plus period, priority, status and ordered steps. SchedulerTaskDao fills and stores it,
 * Scheduler.isDue tests the masks against a minute, and Scheduler.run executes dependentTasks in
 * list order. A new instance is ready to save as a new job, with id 0, ENABLED status, priority 2,
 * an empty period and no steps.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Period;

/**
 * Задание планировщика: время запуска (маски минут, часов, дней месяца, дней недели и месяцев;
 * маска 0 - любое значение), период действия, приоритет, состояние и задачи, выполняемые по
 * порядку. Поля className, params, plugin и moduleId - задача задания без списка задач.
 */
public class LightweightTaskData {

    /**
     * 0 or below marks a job not yet stored; SchedulerTaskDao.update inserts it and returns the
     * generated id.
     */
    private int id;
    /**
     * SchedulerTaskDao.list overwrites this with the step titles joined by ", ", so no job title
     * of its own is stored.
     */
    private String title;
    private String comment;
    private TaskStatus taskStatus = TaskStatus.ENABLED;
    /**
     * 2 is the middle of the range 1-3 used by the client priority list and by
     * Scheduler.threadPriority, where it gives normal thread priority.
     */
    private int priority = 2;
    /**
     * Starts as an empty period rather than null. isDue and update still handle null in case
     * setPeriod(null) is called.
     */
    private Period period = new Period();
    /** Минуты 0-59: бит N - минута N. */
    private long min;
    /** Часы 0-23: бит N - час N. */
    private int hour;
    /** Дни месяца 1-31: бит N - день N+1. */
    private int day;
    /** Дни недели 1-7 (понедельник - 1): бит N - день N+1. */
    private int dayOfWeek;
    /** Месяцы 1-12: бит N - месяц N+1. */
    private int month;
    /**
     * List order is run order; the DAO saves each position as pos and reads steps back by pos.
     */
    private List<DependentTask> dependentTasks = new ArrayList<>();
    /**
     * The DAO neither reads nor writes className, params or plugin at job level, and it sets
     * moduleId to -2 on load. Only the steps in dependentTasks are run.
     */
    private String className;
    private String params;
    private boolean plugin;
    private int moduleId;

    public LightweightTaskData() {
    }

    /**
     * The DAO calls this with an empty title, which it replaces once the steps are loaded.
     */
    public LightweightTaskData( int id, String title ) {
        this.id = id;
        this.title = title;
    }

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public TaskStatus getTaskStatus() {
        return taskStatus;
    }

    public void setTaskStatus( TaskStatus taskStatus ) {
        this.taskStatus = taskStatus;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority( int priority ) {
        this.priority = priority;
    }

    public Period getPeriod() {
        return period;
    }

    public void setPeriod( Period period ) {
        this.period = period;
    }

    public long getMin() {
        return min;
    }

    public void setMin( long min ) {
        this.min = min;
    }

    public int getHour() {
        return hour;
    }

    public void setHour( int hour ) {
        this.hour = hour;
    }

    public int getDay() {
        return day;
    }

    public void setDay( int day ) {
        this.day = day;
    }

    public int getDayOfWeek() {
        return dayOfWeek;
    }

    public void setDayOfWeek( int dayOfWeek ) {
        this.dayOfWeek = dayOfWeek;
    }

    public int getMonth() {
        return month;
    }

    public void setMonth( int month ) {
        this.month = month;
    }

    public List<DependentTask> getDependentTasks() {
        return dependentTasks;
    }

    public void setDependentTasks( List<DependentTask> dependentTasks ) {
        this.dependentTasks = dependentTasks;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName( String className ) {
        this.className = className;
    }

    public String getParams() {
        return params;
    }

    public void setParams( String params ) {
        this.params = params;
    }

    public boolean isPlugin() {
        return plugin;
    }

    public void setPlugin( boolean plugin ) {
        this.plugin = plugin;
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    @Override
    public String toString() {
        // Returns null for a new instance whose title was never set.
        return title;
    }
}
