package ru.seltevo.bgbilling.kernel.script.common.bean;

/**
 * Тип события, на которое назначается обработчик: класс события ядра (модуль 0) или экземпляра
 * модуля.
 */
public class EventType {

    /**
     * 0 means a kernel event.
     */
    private int moduleId;
    private String eventId;
    private String title;

    public EventType() {
    }

    public int getModuleId() {
        return moduleId;
    }

    public void setModuleId( int moduleId ) {
        this.moduleId = moduleId;
    }

    /** Полное имя класса события. */
    public String getEventId() {
        return eventId;
    }

    public void setEventId( String eventId ) {
        this.eventId = eventId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle( String title ) {
        this.title = title;
    }

    /**
     * Ключ типа события, под которым на него ссылаются обработчики: "&lt;модуль&gt;_&lt;класс события&gt;".
     */
    public String toKey() {
        // For example, module 0 with event class a.b.XEvent gives "0_a.b.XEvent". The format must
        // stay in step with the "0_" key built in EventScriptExecutor.
        return moduleId + "_" + eventId;
    }

    @Override
    public String toString() {
        return title;
    }
}
