package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Модули биллинга: установленные модули и плагины, экземпляры модулей.
 */
@WebService
public interface ModuleService {

    /**
     * Экземпляры модулей (таблица module).
     */
    public List<BGModule> moduleList() throws BGException;

    /**
     * Экземпляры модулей с названием модуля name ("phone", "voice").
     */
    public List<BGModule> moduleByNameList( String name ) throws BGException;

    /**
     * Установленные модули.
     */
    public List<BGInstalledModule> installedModuleList() throws BGException;

    /**
     * Установленные плагины.
     */
    public List<BGInstalledModule> installedPluginList() throws BGException;

    /**
     * Услуги экземпляра модуля mid по названию; 0 - услуги всех модулей.
     */
    public List<Service> serviceList( int mid ) throws BGException;
}
