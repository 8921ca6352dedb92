package ru.seltevo.bgbilling.kernel.base.phone.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Общие для модулей телефонии операции над картами цен экземпляра модуля. Сервис публикуется
 * под именем BasePhoneService: имя PhoneService занято сервисом модуля телефонии.
 */
@WebService( name = "BasePhoneService" )
public interface PhoneService {

    /**
     * Цены карты текстом: строка "префикс;цена;название" на префикс, по возрастанию префикса; code -
     * только этот префикс и более длинные, начинающиеся с него, null - вся карта.
     */
    public String exportCostMap( int costMapId, String code ) throws BGException;
}
