/*
 * Calls CustomerService through a client port from ClientContext on the server prepared by
 * ServerTestBase, whose sql helper writes test rows directly. One test runs a customer through
 * creation, parameters, search, contract linking, accounts, employees, unlinking and deletion. One
 * checks that a contract's comment is built from a pattern over customer fields. One checks which
 * event handlers run when a customer changes: handler classes are compiled through
 * DynamicCodeService, linked in event_script_link, and record their runs in a system property.
 * Each test makes its own contracts with distinct titles.
 */
package ru.seltevo.bgbilling.kernel.customer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.LocalDateTime;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.ContractTestData;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.customer.CustomerContract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.customer.common.bean.Customer;
import ru.seltevo.bgbilling.kernel.customer.common.bean.CustomerEmployee;
import ru.seltevo.bgbilling.kernel.customer.common.service.CustomerService;
import ru.seltevo.bgbilling.kernel.dynamic.common.service.DynamicCodeService;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.common.model.Page;

/**
 * Вызовы CustomerService, которые экраны клиента не делают: поиск, привязка договоров,
 * сотрудники, удаление клиента; шаблон комментария договора; обработчики событий клиента.
 */
public class CustomerServiceTest extends ServerTestBase {

    /**
     * JUnit builds a new test instance for each test method, so each test gets a fresh port.
     */
    private final CustomerService service = new ClientContext( "kernel", 0, 0, "" ).getPort( CustomerService.class );

    @Test
    public void searchLinkUnlinkAndDelete() throws Exception {
        int contractId = ContractTestData.contract( "КС-1", "1" );
        int other = ContractTestData.contract( "КС-2", "2" );
        int customerId = service.customerNewSet( contractId );
        // Creating a customer again for the same contract returns the existing customer, and a
        // contract id of -1 gives 0.
        assertEquals( customerId, service.customerNewSet( contractId ) );
        assertEquals( 0, service.customerNewSet( -1 ) );
        service.customerParameterUpdate( customerId, Customer.Keys.LAST_NAME.key(), "Сидоров" );
        service.customerParameterUpdate( customerId, Customer.Keys.INN.key(), "123456789012" );
        service.customerParameterUpdate( customerId, Customer.CustomerFizDocument.PASSPORT_RF_SERIAL.key(), "4510" );
        service.customerParameterUpdate( customerId, Customer.CustomerFizDocument.PASSPORT_RF_NUMBER.key(), "654321" );

        // Search by INN returns a JSON array whose first element carries the customer id.
        assertEquals( customerId, new JSONArray( service.customerSearch( Customer.CustomerType.FIZ_CUSTOMER, "123456789012" ) ).getJSONObject( 0 ).getInt( "id" ) );
        // Passport series and number separated by a space match the customer stored with series
        // 4510 and number 654321.
        assertEquals( 1, new JSONArray( service.customerSearch( Customer.CustomerType.FIZ_CUSTOMER, "4510 654321" ) ).length() );
        // серия другая - номер совпал, но паспорт не тот
        assertEquals( "[]", service.customerSearch( Customer.CustomerType.FIZ_CUSTOMER, "4511654321" ) );
        // The filter "сидор" is lower case and only part of the name, yet it finds "Сидоров";
        // Page(1, 10) asks for the first page of ten.
        List<Customer> found = service.searchCustomerList( Customer.CustomerType.FIZ_CUSTOMER, List.of( new KeyValue( Customer.Keys.LAST_NAME.key(), "сидор" ) ),
                                                           new Page( 1, 10 ), null ).getList();
        assertEquals( "Сидоров", found.get( 0 ).getTitle() );

        service.customerLinkSet( other, customerId );
        List<CustomerContract> contracts = service.customerContracts( customerId, LocalDateTime.now() );
        // The list is compared in order: the original contract first, then the one just linked.
        assertEquals( List.of( "КС-1", "КС-2" ), contracts.stream().map( CustomerContract::getContractTitle ).toList() );
        // The account added for the customer reports both linked contracts.
        assertEquals( 2, service.customerByAccount( service.customerAccountAdd( customerId, 0 ).getAccount() ).getContractCount() );

        CustomerEmployee employee = new CustomerEmployee();
        employee.setName( "Петров" );
        // The employee is saved without a uuid, and the one assigned is read back from the list to
        // delete it.
        service.customerEmployeeUpdate( customerId, employee );
        String uuid = service.customerEmployeeList( customerId ).get( 0 ).getUuid();
        service.customerEmployeeDelete( customerId, uuid );
        assertTrue( service.customerEmployeeList( customerId ).isEmpty() );

        // Deletion is refused while contracts are linked; only part of the message is checked.
        Exception refused = assertThrows( Exception.class, () -> service.customerDelete( customerId ) );
        assertTrue( refused.getMessage().contains( "К клиенту привязанны договора" ), refused.getMessage() );
        assertTrue( service.customerUnlinkContract( contractId, LocalDateTime.now() ) );
        assertTrue( service.customerUnlinkContract( other, LocalDateTime.now() ) );
        // Unlinking returns true while a link exists and false when the contract is already
        // unlinked.
        assertFalse( service.customerUnlinkContract( other, LocalDateTime.now() ) );
        service.customerDelete( customerId );
        // After deletion the contract's customer parameters no longer carry customerId, and an
        // unknown account gives null.
        assertFalse( new JSONObject( service.customerParameterGet( contractId ) ).has( "customerId" ) );
        assertNull( service.customerByAccount( 999999 ) );
    }

    @Test
    public void commentOfLinkedContractFollowsPattern() throws Exception {
        int contractId = ContractTestData.contract( "КС-3", "3" );
        // The pattern refers to customer fields by path, and the contract is pointed at it before
        // the customer exists.
        sql( "INSERT INTO contract_comment_pattern (id, title, pattern) VALUES (1, 'ФИО', '${/customer/last_name} ${/customer/first_name}')",
             "UPDATE contract SET comment_pattern_id=1 WHERE id=" + contractId );
        int customerId = service.customerNewSet( contractId );
        service.customerParameterUpdate( customerId, Customer.Keys.LAST_NAME.key(), "Козлов" );
        service.customerParameterUpdate( customerId, Customer.Keys.FIRST_NAME.key(), "Олег" );
        ContractService contracts = new ClientContext( "kernel", 0, 0, "" ).getPort( ContractService.class );
        // Both parameter updates go into the comment, which is read back through ContractService.
        assertEquals( "Козлов Олег", contracts.contractGet( contractId ).getComment() );
    }

    /**
     * Изменение клиента вызывает глобальный обработчик и обработчик скрипта договора клиента, но не
     * обработчик другого события и не скрипт, срок которого у договора прошёл; сбой обработчика
     * изменения не отменяет.
     */
    @Test
    public void customerChangeRunsEventHandlers() throws Exception {
        int contractId = ContractTestData.contract( "КС-4", "4" );
        int customerId = service.customerNewSet( contractId );
        DynamicCodeService code = new ClientContext( "kernel", 0, 0, "" ).getPort( DynamicCodeService.class );
        // Fail throws; every other handler appends its name and a space to the test.handler
        // property, so the property shows which handlers ran and in what order.
        for( String name : List.of( "Fail", "Global", "Script", "Expired", "Deleted" ) ) {
            code.dynamicCodeUpdate( "test.handler." + name, "package test.handler;\npublic class " + name
                + " implements ru.seltevo.bgbilling.kernel.script.server.EventScript {\n    public void onEvent( Object event,"
                + " ru.seltevo.bgbilling.server.util.Setup setup, java.sql.Connection con ) {\n        "
                + (name.equals( "Fail" ) ? "throw new IllegalStateException( \"сбой\" );"
                   : "System.setProperty( \"test.handler\", System.getProperty( \"test.handler\", \"\" ) + \"" + name + " \" );")
                + "\n    }\n}\n" );
        }
        // Shared start of the values for customer-changed links: the event key, then the prefix of
        // the handler class name.
        String changed = "'0_ru.seltevo.bgbilling.kernel.customer.server.event.CustomerChangedEvent', 'test.handler.";
        // Script 0 marks global links. Script 11 is linked to the contract from today with no end,
        // and script 12 only through 2020. Deleted listens to a different event, the deletion
        // event. REPLACE INTO lets the script rows be written again when their ids already exist.
        sql( "REPLACE INTO event_script (id, title) VALUES (11, 'Свой'), (12, 'Прошлый')",
             "INSERT INTO contract_script (cid, script_id, date1, date2) VALUES (" + contractId + ", 11, CURDATE(), NULL), ("
                 + contractId + ", 12, '2020-01-01', '2020-12-31')",
             "INSERT INTO event_script_link (script_id, event_key, class_name) VALUES (0, " + changed + "Fail'), (0, " + changed
                 + "Global'), (11, " + changed + "Script'), (12, " + changed + "Expired'),"
                 + " (0, '0_ru.seltevo.bgbilling.kernel.customer.server.event.CustomerDeletedEvent', 'test.handler.Deleted')" );
        // Cleared so that only the handlers run by the following update are recorded.
        System.clearProperty( "test.handler" );
        service.customerParameterUpdate( customerId, Customer.Keys.LAST_NAME.key(), "Орлов" );
        // The links are removed before any assertion, so a failing check does not leave these
        // handlers for other tests.
        sql( "DELETE FROM event_script_link WHERE class_name LIKE 'test.handler.%'" );
        // Global and Script ran and Fail's exception did not stop them. Expired, linked through a
        // period that has ended, and Deleted, linked to another event, did not run.
        assertEquals( "Global Script ", System.getProperty( "test.handler" ) );
        // The change made by the update is kept even though one handler failed.
        assertEquals( "Орлов", new JSONObject( service.customerParameterGet( contractId ) ).getJSONObject( "customer" ).getString( "last_name" ) );
    }
}
