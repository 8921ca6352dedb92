package ru.seltevo.bgbilling.kernel.bgsecure.common.service;

import java.util.List;

import org.json.JSONObject;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.JSONObjectAdapter;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Пользователи биллинга.
 */
@WebService
public interface UserService {

    /**
     * Пользователи по имени.
     */
    public List<User> listUsers() throws BGException;

    /**
     * Параметры договоров для прав доступа: {userDefaultRead, userDefaultWrite (строки с
     * уровнем доступа по умолчанию), contractParameters: [{id, title}]}.
     *
     * @param userId пользователь; уровни доступа по умолчанию общие для всех, передаётся 0
     */
    @XmlJavaTypeAdapter( JSONObjectAdapter.class )
    public JSONObject contractParameters( int userId ) throws BGException;
}
