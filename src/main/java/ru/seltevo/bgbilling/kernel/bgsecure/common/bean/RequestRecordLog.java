/*
 * A mutable bean for one recording session of a user. The action set starts as an empty
 * LinkedHashSet, which keeps actions in the order they were first added and drops repeats by
 * RecordAction equality. RequestRecordLogTable identifies records by id and shows the size of this
 * set.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Запись действий пользователя: название, время начала и окончания (null - запись идёт) и
 * выполненные действия.
 */
public class RequestRecordLog {

    private int id;
    private int userId;
    private String title;
    private Date startRecordingTime;
    private Date endRecordingTime;
    /**
     * setActions stores the caller's set itself. The table calls size() on it, so it must not be
     * set to null.
     */
    private Set<RecordAction> actions = new LinkedHashSet<>();

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId( int userId ) {
        this.userId = userId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    public Date getStartRecordingTime() {
        return startRecordingTime;
    }

    public void setStartRecordingTime( Date startRecordingTime ) {
        this.startRecordingTime = startRecordingTime;
    }

    public Date getEndRecordingTime() {
        return endRecordingTime;
    }

    public void setEndRecordingTime( Date endRecordingTime ) {
        this.endRecordingTime = endRecordingTime;
    }

    public Set<RecordAction> getActions() {
        return actions;
    }

    public void setActions( Set<RecordAction> actions ) {
        this.actions = actions;
    }
}
