package ru.seltevo.bgbilling.kernel.contract.loader.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

/**
 * Утилиты загрузки договоров.
 */
@WebService
public interface ContractLoaderService {

    /**
     * Выполняет серверную утилиту с именем класса serverUtilClassName над данными data с
     * настройками configJson (JSON); возвращает текст результата.
     */
    public String doUtil( String serverUtilClassName, String data, String configJson ) throws BGException;

    /**
     * Шаблоны договоров.
     */
    public List<IdTitle> getContractPatternList() throws BGException;
}
