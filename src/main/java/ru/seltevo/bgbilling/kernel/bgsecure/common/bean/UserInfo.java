package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь в справочнике пользователей: код, логин и имя.
 */
public class UserInfo
    extends IdTitle {

    private String login;

    public UserInfo() {
    }

    public UserInfo( int id, String login, String name ) {
        super( id, name );
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin( String login ) {
        this.login = login;
    }

    @Override
    public String getGuiTitle() {
        return getTitle() + " [" + login + "]";
    }
}
