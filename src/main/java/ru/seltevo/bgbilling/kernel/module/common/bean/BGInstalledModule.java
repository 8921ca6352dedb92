package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Установленный плагин.
 */
public class BGInstalledModule
    extends IdTitle {
}
