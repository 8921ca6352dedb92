package ru.seltevo.bgbilling.kernel.generator.common.bean.enums;

/**
 * Чьи номера строит генератор.
 */
public enum BGGeneratorType {
    /** номера договоров */
    CONTRACT
}
