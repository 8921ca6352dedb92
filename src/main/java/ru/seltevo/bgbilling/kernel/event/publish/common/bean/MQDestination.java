package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

/**
 * Точка обмена или очередь на сервере MQ, заданная своим именем.
 */
public class MQDestination {

    private String name;

    /**
     * The no-argument constructor leaves the name null, and toString then shows an empty string.
     */
    public MQDestination() {
    }

    public MQDestination( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName( String name ) {
        this.name = name;
    }

    /** Имя точки обмена: так она показывается и вводится. */
    @Override
    public String toString() {
        return name == null ? "" : name;
    }
}
