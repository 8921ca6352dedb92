package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Модули биллинга.
 */
@WebService
public interface ModuleService {

    /**
     * Экземпляры модулей по коду.
     */
    public List<BGModule> moduleList() throws BGException;

    /**
     * Услуги экземпляра модуля mid по названию; 0 - услуги всех модулей.
     */
    public List<Service> serviceList( int mid ) throws BGException;
}
