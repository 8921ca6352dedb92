/*
 * Bean for a billing user: the display name sits in IdTitle's title, plus a login.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Пользователь биллинга: код, логин и имя (заголовок).
 */
public class User
    extends IdTitle {

    private String login;

    public User() {
    }

    public User( int id, String login, String name ) {
        super( id, name );
        this.login = login;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin( String login ) {
        this.login = login;
    }

    /**
     * Shows the name with the login in brackets: name Admin and login admin give Admin [admin].
     */
    @Override
    public String getGuiTitle() {
        return getTitle() + " [" + login + "]";
    }
}
