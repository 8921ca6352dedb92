package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

/**
 * Правило публикации события: какое событие, на какой сервер MQ и в какую точку обмена (очередь)
 * публикуется и с какими параметрами доставки.
 */
public class MQEvent {

    /**
     * An id of 0 or less means the rule is not stored yet. MQEventDao.update inserts such a rule
     * and writes the new id back.
     */
    private int id;
    private String title;
    private String event;
    private int mqServer;
    /**
     * Starts with an empty name, so toString and the DAO see a destination even when none was set.
     */
    private MQDestination destination = new MQDestination( "" );
    /** Режим доставки: 2 - с сохранением сообщения, 1 - без. */
    private int deliveryMode = 2;
    private int priority = 4;
    /** Время жизни сообщения в миллисекундах, 0 - без ограничения. */
    private long timeToLive = 0;

    public MQEvent() {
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

    /** Ключ типа события. */
    public String getEvent() {
        return event;
    }

    public void setEvent( String event ) {
        this.event = event;
    }

    /** Код сервера MQ. */
    public int getMqServer() {
        return mqServer;
    }

    public void setMqServer( int mqServer ) {
        this.mqServer = mqServer;
    }

    public MQDestination getDestination() {
        return destination;
    }

    public void setDestination( MQDestination destination ) {
        this.destination = destination;
    }

    public int getDeliveryMode() {
        return deliveryMode;
    }

    public void setDeliveryMode( int deliveryMode ) {
        this.deliveryMode = deliveryMode;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority( int priority ) {
        this.priority = priority;
    }

    public long getTimeToLive() {
        return timeToLive;
    }

    public void setTimeToLive( long timeToLive ) {
        this.timeToLive = timeToLive;
    }

    /** Строка списка: название, событие и точка обмена. */
    @Override
    public String toString() {
        // A null title or event prints as the text "null". The destination prints as its name.
        return title + " (" + event + " -> " + destination + ")";
    }
}
