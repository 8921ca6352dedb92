package ru.seltevo.bgbilling.kernel.sequence.common.bean.enums;

/**
 * Когда счётчик последовательности сбрасывается: никогда, в начале дня, месяца, года.
 */
public enum BGSequenceMode {
    /**
     * Stored by name, so renaming a constant breaks valueOf on existing rows.
     */
    NONE, DAY, MONTH, YEAR
}
