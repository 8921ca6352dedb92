package ru.seltevo.bgbilling.kernel.customer.common.service;

import java.time.LocalDateTime;
import java.util.List;

import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerAccount;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerPropertyParam;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerContactType;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Контрагенты договоров (клиенты): их данные - JSON-документ {"customer":{...}}, привязки к
 * договорам, контакты, банковские реквизиты, сотрудники и лицевые счета. Методы изменения
 * данных возвращают документ клиента после изменения.
 */
@WebService
public interface CustomerService {

    /**
     * Сотрудники клиента.
     */
    public List<CustomerEmployee> customerEmployeeList( int customerId ) throws Exception;

    /**
     * Добавляет (пустой uuid) или изменяет сотрудника клиента.
     */
    public String customerEmployeeUpdate( int customerId, CustomerEmployee customerEmployee ) throws Exception;

    /**
     * Removes the employee with this uuid. Like the other changing methods, it returns the
     * customer document as it is after the change.
     */
    public String customerEmployeeDelete( int customerId, String customerEmployeeUUID ) throws Exception;

    /**
     * Клиент, которому принадлежит лицевой счёт, либо null.
     */
    public Customer customerByAccount( long account ) throws Exception;

    /**
     * Клиенты типа customerType (null - всех), у которых значения полей (ключ - указатель JSON)
     * содержат значения фильтров, постранично.
     */
    public SearchResult<Customer> searchCustomerList( Customer.CustomerType customerType, List<KeyValue> filters, Page page, String[] sort )
        throws Exception;

    /**
     * Лицевые счета клиента с числом договоров, у которых счёт текущий.
     */
    public List<CustomerAccount> customerAccounts( int customerId ) throws Exception;

    /**
     * Добавляет клиенту лицевой счёт; 0 - следующий свободный номер.
     */
    public CustomerAccount customerAccountAdd( int customerId, long account ) throws Exception;

    /**
     * Делает лицевой счёт клиента текущим у договора.
     */
    public void customerAccountSet( int customerId, int contractId, long account ) throws Exception;

    /**
     * Removes the account from the customer. Unlike customerAccountAdd it returns nothing, so a
     * caller wanting the remaining accounts has to call customerAccounts again.
     */
    public void customerAccountDelete( int customerId, long account ) throws Exception;

    /**
     * Клиент договора для контекста клиента: {personType, domainId, customerId, customerAccount,
     * customer}; без привязанного клиента - только personType и domainId, для неизвестного
     * договора - "{}".
     */
    public String customerParameterGet( int contractId ) throws Exception;

    /**
     * Записывает значение поля fieldKey (указатель JSON) клиента.
     */
    public String customerParameterUpdate( int customerId, String fieldKey, String fieldValue ) throws Exception;

    /**
     * Заменяет контакты вида contactType списком JSON [{value, name}].
     */
    public String customerContactUpdate( int customerId, CustomerContactType contactType, String text ) throws Exception;

    /**
     * Заменяет банковские реквизиты списком JSON [{uuid, bik, name, accountR, accountC}].
     */
    public String customerBankUpdate( int customerId, String text ) throws Exception;

    /**
     * Создаёт клиента договора (тип - по типу лица договора) и привязывает его с текущего момента;
     * если клиент уже привязан - его код; неизвестный договор - 0.
     */
    public int customerNewSet( int contractId ) throws Exception;

    /**
     * Удаляет клиента, к которому не привязаны договоры.
     */
    public void customerDelete( int customerId ) throws Exception;

    /**
     * Поиск клиентов по ИНН или номеру (серии и номеру) паспорта; массив JSON.
     */
    public String customerSearch( Customer.CustomerType customerType, String text ) throws Exception;

    /**
     * Привязывает договор к клиенту с текущего момента.
     */
    public void customerLinkSet( int contractId, int customerId ) throws Exception;

    /**
     * Договоры, привязанные к клиенту на момент onTime.
     */
    public List<CustomerContract> customerContracts( int customerId, @XmlJavaTypeAdapter( LocalDateTimeAdapter.class ) LocalDateTime onTime )
        throws Exception;

    /**
     * Отвязывает договор от клиента с момента unlinkTime; false - договор не был привязан.
     */
    public boolean customerUnlinkContract( int contractId, @XmlJavaTypeAdapter( LocalDateTimeAdapter.class ) LocalDateTime unlinkTime )
        throws Exception;

    /**
     * Последние lastRecordCount изменений поля клиента: массив JSON [{date, user, value}], новые
     * первыми.
     */
    public String customerParameterHistory( int customerId, String fieldKey, int lastRecordCount ) throws Exception;

    /**
     * Адреса e-mail контрагента customerId, а при customerId &lt; 1 - контрагента, привязанного к
     * договору contractId сейчас (нет такого - пустой список).
     */
    public List<String> customerEmails( int customerId, int contractId ) throws Exception;

    /**
     * Свойства клиента, заданные настройкой сервера customer.properties.keys, с их значениями.
     */
    public List<CustomerPropertyParam> customerPropertyParams( int customerId ) throws Exception;
}
