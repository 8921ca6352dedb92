/*
 * Bean for one row of event_script_link: the script it belongs to, the title shown to the user,
 * the key of the event type it reacts to, and the name of the class to run.
 */
package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Обработчик события в скрипте: на событие с ключом eventKey вызывается класс className. Скрипт 0 -
 * глобальные обработчики.
 */
public class EventScriptLink {

    /**
     * 0 or less marks a handler not yet stored; EventScriptDao.updateLink inserts it and the
     * database assigns the id.
     */
    private int id;
    private int scriptId;
    private String title;
    private String eventKey;
    private String className;

    public EventScriptLink() {
    }

    public int getId() {
        return id;
    }

    public void setId( int id ) {
        this.id = id;
    }

    public int getScriptId() {
        return scriptId;
    }

    public void setScriptId( int scriptId ) {
        this.scriptId = scriptId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /** Ключ типа события (EventType.toKey()). */
    public String getEventKey() {
        return eventKey;
    }

    public void setEventKey( String eventKey ) {
        this.eventKey = eventKey;
    }

    public String getClassName() {
        return className;
    }

    public void setClassName( String className ) {
        this.className = className;
    }

    @Override
    public String toString() {
        // Swing lists and combo boxes render the object through this text, so they show the title.
        return title;
    }
}
