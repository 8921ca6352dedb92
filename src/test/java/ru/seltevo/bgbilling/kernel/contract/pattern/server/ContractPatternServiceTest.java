/*
 * Before each test the tables are refilled with domain 1 and its child 2, a separate domain 3, and
 * four patterns, of which 4 is hidden and only 1 has generator 4. Two users are added: oper, in
 * role 1 whose permission kit covers domain 1, and guest with role 0. service() opens a new port
 * on each call, so calls made after ClientContext.connect run as the newly connected user. After
 * each test the default-entry property is cleared and the admin connection restored, so a test
 * that switches user or property leaves nothing behind.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import java.util.function.Function;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService;
import ru.seltevo.bgbilling.server.ServerTestBase;
import ru.seltevo.common.model.IdTitle;

/**
 * Вызовы сервиса шаблонов договоров, которые не делает редактор шаблонов: создание договора по
 * шаблону и именованные номера.
 */
public class ContractPatternServiceTest extends ServerTestBase {

    @BeforeEach
    public void data() throws Exception {
        sql( "DELETE FROM contract_pattern", "DELETE FROM domain", "DELETE FROM user WHERE id>1", "DELETE FROM role",
             "DELETE FROM role_permission_kit", "DELETE FROM permission_kit", "DELETE FROM bg_generator",
             "DELETE FROM tariff_plan", "DELETE FROM tariff_group", "DELETE FROM tariff_group_tariff", "DELETE FROM contract_parameter",
             "INSERT INTO domain (id, parent_id, title) VALUES (1, 0, 'Город'), (2, 1, 'Район'), (3, 0, 'Область')",
             "INSERT INTO bg_generator (id, type, pattern) VALUES (4, 'CONTRACT', 'D-${N5}')",
             "INSERT INTO contract_pattern (id, title, domain_id, name_pattern_id, hidden) VALUES (1, 'Город', 1, 4, 0),"
             + " (2, 'Район', 2, 0, 0), (3, 'Область', 3, 0, 0), (4, 'Скрытый', 1, 0, 1)",
             "INSERT INTO user (id, login, pswd, role_id) VALUES (2, 'oper', 'oper', 1), (3, 'guest', 'guest', 0)",
             "INSERT INTO role (id, title) VALUES (1, 'Операторы')", "INSERT INTO role_permission_kit (role_id, kit_id) VALUES (1, 1)",
             "INSERT INTO permission_kit (id, title, description, domain_ids, contract_labels, pids, contract_objects)"
             + " VALUES (1, 'Город', '', '1', '', '', '')" );
    }

    @AfterEach
    public void admin() {
        System.clearProperty( "contract.template.default.enable" );
        ClientContext.connect( serverUrl(), "admin", "admin" );
    }

    private static ContractPatternService service() {
        return new ClientContext( "kernel", 0, 0, "" ).getPort( ContractPatternService.class );
    }

    /**
     * Formats each item as id, title and the suffix from more, e.g. 1 Город D-${N5}.
     */
    private static <T extends IdTitle> List<String> titles( List<T> items, Function<T, String> more ) {
        return items.stream().map( item -> item.getId() + " " + item.getTitle() + more.apply( item ) ).toList();
    }

    @Test
    public void patternListByUserDomainsWithDefaultEntry() throws Exception {
        // With a null argument the list starts with entry 0, then the three visible patterns.
        // Hidden pattern 4 is left out, and only pattern 1 has a generator, so the others show an
        // empty title pattern.
        assertEquals( List.of( "0 По умолчанию ", "1 Город D-${N5}", "3 Область ", "2 Район " ),
                      titles( service().contractPatternlist( null ), p -> " " + p.getTitlePattern() ) );
        // An empty string drops entry 0, leaving the three patterns.
        assertEquals( 3, service().contractPatternlist( "" ).size() );
        System.setProperty( "contract.template.default.enable", "0" );
        // Property value 0 drops entry 0 even for null.
        assertEquals( 3, service().contractPatternlist( null ).size() );

        // набор прав оператора - на домен 1, шаблоны его домена-потомка тоже доступны
        ClientContext.connect( serverUrl(), "oper", "oper" );
        // Kit 1 grants domain 1, so patterns of domains 1 and 2 are returned but not 3, and hidden
        // 4 still stays out.
        assertEquals( List.of( "1 Город", "2 Район" ), titles( service().contractPatternlist( "" ), p -> "" ) );
        // без роли - ни одного шаблона, и "По умолчанию" тоже
        ClientContext.connect( serverUrl(), "guest", "guest" );
        // Cleared so that the empty result below comes from the missing role, not from the
        // property.
        System.clearProperty( "contract.template.default.enable" );
        assertEquals( List.of(), service().contractPatternlist( null ) );
    }

    @Test
    public void masterParametersAndTariffsOfGroup() throws Exception {
        // Parameter 2 is required; 1 and 9 are optional. Parameter 9 has no row and does not
        // appear in the result.
        sql( "INSERT INTO contract_parameter (id, type, title) VALUES (1, 1, 'ФИО'), (2, 6, 'E-mail')",
             "UPDATE contract_pattern SET master_required_parameter_ids='2', master_optional_parameter_ids='1,9',"
             + " master_tariff_mode='selectTariffFromGroup', tariff_groups='5,6' WHERE id=1",
             "INSERT INTO tariff_group (id, title) VALUES (5, 'Физлица'), (6, 'Юрлица')",
             "INSERT INTO tariff_plan (id, title) VALUES (1, 'Старый'), (2, 'Базовый'), (3, 'Другой группы')",
             "INSERT INTO tariff_group_tariff (gid, tpid, date1, date2) VALUES (5, 1, '2020-01-01', '2020-12-31'),"
             + " (5, 2, '2020-01-01', NULL), (6, 3, NULL, NULL)" );
        // The required parameter comes first, then the optional one, each with its type.
        assertEquals( List.of( "2 E-mail 6 true", "1 ФИО 1 false" ),
                      titles( service().contractPatternContractParameterList( 1 ), p -> " " + p.getType() + " " + p.isRequired() ) );
        // Of the three plan links, only plan 2 of group 5 comes back. Plan 1's link has an end
        // date, and plan 3 belongs to group 6.
        assertEquals( List.of( "2 Базовый 5" ), titles( service().contractPatternTariffList( 1 ), t -> " " + t.getTariffGroupId() ) );
        sql( "UPDATE contract_pattern SET master_tariff_mode='' WHERE id=1" );
        // null сервиса приходит клиенту пустым списком
        assertEquals( List.of(), service().contractPatternTariffList( 1 ) );
    }

    @Test
    public void namedNumbers() throws Exception {
        sql( "DELETE FROM contract_pattern_named_number" );
        ContractPatternNamedNumber number = new ContractPatternNamedNumber();
        number.setTitle( "Абоненты" );
        number.setIndex( 10 );
        service().updateNamedNumber( number );
        // Stored index 10 yields 11, and an unknown title starts at 1. The list below shows both
        // titles stored with these values.
        assertEquals( 11, service().getNextNamedNumberIndex( "Абоненты" ) );
        assertEquals( 1, service().getNextNamedNumberIndex( "Новые" ) );
        List<ContractPatternNamedNumber> list = service().numedNumberPatternList();
        assertEquals( List.of( "Абоненты 11", "Новые 1" ), list.stream().map( n -> n.getTitle() + " " + n.getIndex() ).toList() );
        // Index 1 is Новые, in the order just asserted.
        service().deleteNamedNumber( list.get( 1 ).getId() );
        assertEquals( 1, service().numedNumberPatternList().size() );
    }
}
