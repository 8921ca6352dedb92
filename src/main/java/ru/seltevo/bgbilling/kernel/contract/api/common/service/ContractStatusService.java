package ru.seltevo.bgbilling.kernel.contract.api.common.service;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Set;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Статусы договоров.
 */
@WebService
@XmlSeeAlso( MonitorStatusResult.class )
public interface ContractStatusService {

    /**
     * Статусы по коду (all сейчас не меняет список: отдаются все статусы).
     */
    public List<Status> getStatusList( boolean all ) throws BGException;

    /**
     * Статусы, которые можно установить договору.
     */
    public List<Status> statusList() throws BGException;

    /**
     * Ставит договорам contractIds статус statusId на период dateFrom - dateTo (null - бессрочно).
     */
    public void contractStatusChange( int[] contractIds, int statusId, Date dateFrom, Date dateTo, String comment ) throws BGException;

    /**
     * Срез балансов: баланс каждого договора за текущий месяц в contract_balance.
     */
    public void createBalanceDump() throws BGException;

    /**
     * Монитор статусов: договоры с текущим статусом и сальдо (платежи минус начисления на сегодня).
     *
     * @param mode -1 все, 0 кредит (сальдо меньше нуля), 1 дебет
     * @param statusPeriod в текущем статусе не меньше statusPeriod единиц unit ("day", "month")
     * @param labels метки, хотя бы одна из которых есть у договора (пусто - любые)
     * @param notLabels метки, которых нет у договора
     * @param statusIds коды текущих статусов через запятую (пусто - любые)
     * @param saldoFrom сальдо от (пусто - без границы)
     * @param saldoTo сальдо до
     * @param sort "saldo", "contract.status_date", "contract.title", "contract.comment", иначе - по коду
     * @param subContracts 1 - вместе с субдоговорами с независимым балансом
     * @param page страница, размер 0 - все договоры
     * @param saldoMonths больше нуля - сальдо по модулю больше наработки за saldoMonths прошлых месяцев
     *            не меньше чем на saldo
     * @param serviceIds услуги наработки (пусто - все)
     * @param serviceMax не меньше нуля - наработка по услугам за прошлый и текущий месяцы не больше
     *            serviceMax
     * @param balanceLimit 1 - сальдо меньше лимита договора
     * @param balancePrevLimit 1 - баланс на начало месяца меньше лимита договора
     */
    public SearchResult<MonitorStatusResult> contractSearch( int mode, int statusPeriod, String unit, Set<Integer> labels, Set<Integer> notLabels,
                                                             String statusIds, String saldoFrom, String saldoTo, String sort, int subContracts,
                                                             Page page, int saldoMonths, BigDecimal saldo, Set<Integer> serviceIds, float serviceMax,
                                                             int balanceLimit, int balancePrevLimit ) throws BGException;
}
