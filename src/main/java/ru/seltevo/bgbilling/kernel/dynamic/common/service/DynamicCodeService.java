package ru.seltevo.bgbilling.kernel.dynamic.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Динамический код: классы, исходные тексты которых хранит и компилирует сервер.
 */
@WebService
public interface DynamicCodeService {

    /**
     * Имена классов динамического кода, которые реализуют интерфейс ifaceName и наследуют
     * superclassName (пустое имя - без этого условия) и у которых можно создать экземпляр.
     */
    public List<String> dynamicClassList( String ifaceName, String superclassName ) throws BGException;

    /**
     * Создаёт класс className из заготовки: пустые методы интерфейса ifaceName и абстрактные
     * методы класса superclassName.
     */
    public void dynamicClassCreate( String className, String ifaceName, String superclassName ) throws BGException;

    /**
     * Исходный текст класса.
     */
    public String dynamicCodeGet( String className ) throws BGException;

    /**
     * Сохраняет исходный текст класса, если он компилируется вместе с остальным динамическим кодом.
     */
    public void dynamicCodeUpdate( String className, String source ) throws BGException;
}
