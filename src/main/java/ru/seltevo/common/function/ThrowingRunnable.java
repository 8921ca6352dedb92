package ru.seltevo.common.function;

/**
 * Действие без результата, которое может бросить проверяемое исключение.
 */
@FunctionalInterface
public interface ThrowingRunnable {

    /**
     * Lets Async.of take lambdas that throw checked exceptions directly.
     */
    void run() throws Exception;
}
