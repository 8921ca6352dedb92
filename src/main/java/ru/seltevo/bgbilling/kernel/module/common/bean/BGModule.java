package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Экземпляр модуля.
 */
public class BGModule
    extends IdTitle {
}
