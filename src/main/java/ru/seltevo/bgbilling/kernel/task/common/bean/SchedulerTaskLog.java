/*
 * Holds one run of a step as read back from the run log: the job id, the step title, and the start
 * and finish times in epoch milliseconds. SchedulerTaskDao.logList fills it, and getDuration
 * derives the run length from the two times.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import jakarta.xml.bind.annotation.XmlTransient;

/**
 * Запуск задачи задания планировщика: задание, название задачи, время начала и окончания
 * (миллисекунды от 1970 года).
 */
public class SchedulerTaskLog {

    private int taskId;
    private String taskTitle;
    private long startTime;
    private long finishTime;

    public SchedulerTaskLog() {
    }

    public int getTaskId() {
        return taskId;
    }

    public void setTaskId( int taskId ) {
        this.taskId = taskId;
    }

    public String getTaskTitle() {
        return taskTitle;
    }

    public void setTaskTitle( String taskTitle ) {
        this.taskTitle = taskTitle;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime( long startTime ) {
        this.startTime = startTime;
    }

    public long getFinishTime() {
        return finishTime;
    }

    public void setFinishTime( long finishTime ) {
        this.finishTime = finishTime;
    }

    /** Длительность выполнения в миллисекундах. */
    @XmlTransient
    public long getDuration() {
        // For example, start 10 000 and finish 12 500 give 2 500 ms. XmlTransient keeps this
        // computed value out of the XML form.
        return finishTime - startTime;
    }
}
