package ru.seltevo.bgbilling.kernel.contract.search.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.search.common.SearchImplementation;

/**
 * Реализации поиска договоров: известные серверу и выбранные для поиска. Реализация
 * определяется классом и кодом экземпляра модуля.
 */
@WebService
public interface ContractSearchService {

    /**
     * Перечитывает известные серверу реализации.
     */
    public void reloadCache() throws BGException;

    /**
     * Все реализации, известные серверу.
     */
    public List<SearchImplementation> getSearches() throws BGException;

    /**
     * Выбранные реализации в порядке добавления.
     */
    public List<SearchImplementation> getSelectedSearches() throws BGException;

    /**
     * Добавляет реализации к выбранным; уже выбранные не повторяются.
     *
     * @throws BGException если реализация не известна серверу
     */
    public void updateSearchList( List<SearchImplementation> searches ) throws BGException;

    /**
     * Убирает реализацию из выбранных.
     */
    public void deleteSearch( SearchImplementation search ) throws BGException;
}
