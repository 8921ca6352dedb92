/*
 * Plain bean for one mq_server row. MQServerDao.list fills it column by column and
 * MQServerDao.update writes it back. Every field is a simple get/set pair with no checks.
 */
package ru.seltevo.bgbilling.kernel.event.publish.common.bean;

/**
 * Сервер очередей сообщений (MQ), в который публикуются события: адрес и учётная запись.
 */
public class MQServer {

    /**
     * A value of 0 or less marks a server not yet stored; MQServerDao.update then inserts it and
     * sets the generated key here.
     */
    private int id;
    private String title;
    private String url;
    private String userName;
    private String userPassword;

    public MQServer() {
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

    public String getUrl() {
        return url;
    }

    public void setUrl( String url ) {
        this.url = url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName( String userName ) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword( String userPassword ) {
        this.userPassword = userPassword;
    }
}
