package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Справочники: объекты типа, который сервер умеет перечислить.
 */
@WebService
public interface DirectoryService {

    /**
     * Объекты справочника типа type (полное имя класса) для модуля запроса, каждый - XML-текстом
     * (JAXB).
     */
    public List<String> directoryList( String type ) throws BGException;
}
