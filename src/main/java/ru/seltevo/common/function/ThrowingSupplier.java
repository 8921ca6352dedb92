package ru.seltevo.common.function;

/**
 * Поставщик значения, который может бросить проверяемое исключение.
 */
@FunctionalInterface
public interface ThrowingSupplier<T> {

    /**
     * A thrown exception fails the Async; a null value is allowed.
     */
    T get() throws Exception;
}
