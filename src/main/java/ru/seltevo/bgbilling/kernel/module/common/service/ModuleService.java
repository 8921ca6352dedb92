package ru.seltevo.bgbilling.kernel.module.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Экземпляры модулей и установленные плагины.
 */
@WebService
public interface ModuleService {

    public List<BGModule> moduleList() throws BGException;

    public List<BGInstalledModule> installedPluginList() throws BGException;
}
