package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Пользователь в справочнике пользователей: код, логин и имя.
 */
public class UserInfo
    extends User {

    /**
     * The no-argument constructor lets the bean be built by serialization and then filled through
     * the User setters.
     */
    public UserInfo() {
    }

    public UserInfo( int id, String login, String name ) {
        super( id, login, name );
    }
}
