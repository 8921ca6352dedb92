package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import java.util.Date;
import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;

/**
 * Тарифные опции: настройка опций и их режимов активации, опции договоров.
 */
@WebService
public interface TariffOptionService {

    /**
     * Все опции, без режимов активации.
     */
    public List<TariffOption> tariffOptionList() throws BGException;

    /**
     * Опция с режимами активации; null - такой нет.
     */
    public TariffOption tariffOptionGet( int id ) throws BGException;

    /**
     * Добавляет опцию (код &lt;= 0) или изменяет её; режимы опции заменяются списком опции
     * (режим с кодом &lt;= 0 - новый).
     */
    public void tariffOptionUpdate( TariffOption option ) throws BGException;

    /**
     * Removes the option by code id. Activations in contract_tariff_option refer to it through
     * option_id. ContractTariffOptionDao.list joins the title with LEFT JOIN, so activations of a
     * removed option read back with a null title.
     */
    public void tariffOptionDelete( int id ) throws BGException;

    /**
     * Настройки сервера для тарифных опций: JSON-массив [{name, value}].
     */
    public String configOption() throws BGException;

    /**
     * Опции, которые можно активировать договору на момент time (null - сейчас), с режимами,
     * действующими на этот момент; enable - проходит ли опция по тарифам договора и зависимостям.
     *
     * @param tariffPlanId только опции этого тарифного плана; null - все
     * @param web только опции, не скрытые в веб-статистике
     * @param onlyEnable только доступные (enable)
     */
    public List<TariffOption> tariffOptionListAvailable( int contractId, Date time, Integer tariffPlanId, boolean web, boolean onlyEnable )
        throws BGException;

    /**
     * Опции договора, действующие на момент time или начинающиеся позже.
     */
    public List<ContractTariffOption> contractTariffOptionList( int contractId, Date time ) throws BGException;

    /**
     * Опции договора, закончившиеся к моменту time; all - все опции договора.
     */
    public List<ContractTariffOption> contractTariffOptionHistory( int contractId, Date time, boolean all ) throws BGException;

    /**
     * Активирует опцию договору и создаёт расход - стоимость активации из режима.
     */
    public void contractTariffOptionActivate( ContractTariffOptionData data ) throws BGException;

    /**
     * Деактивирует бессрочную опцию: она действует до конца периода по правилу деактивации режима.
     */
    public void contractTariffOptionDeactivate( int contractId, int contractOptionId ) throws BGException;

    /**
     * Отменяет деактивацию ещё действующей опции, если режим разрешает реактивацию.
     */
    public void contractTariffOptionReactivate( int contractId, int contractOptionId ) throws BGException;

    /**
     * Удаляет активацию, если режим это разрешает (web - удаление из веб-статистики, иначе -
     * оператором), и расход по правилу удаления расхода режима.
     */
    public void contractTariffOptionDelete( int contractId, int contractOptionId, boolean web ) throws BGException;
}
