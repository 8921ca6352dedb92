package ru.seltevo.bgbilling.kernel.admin.web.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Веб-меню личного кабинета.
 */
@WebService
public interface BGWebService {

    /**
     * Веб-меню (все, при любом значении флага).
     */
    public List<IdTitle> webMenuList( boolean flag ) throws BGException;
}
