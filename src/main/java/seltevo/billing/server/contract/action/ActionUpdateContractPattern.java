/*
 * Saves a contract pattern from request parameters. doAction maps each form field to its column
 * name, converting numbers, the hidden flag and the limit amount with fallback values. It then
 * passes the whole map, together with pid, to ContractPatternDao.update. The LinkedHashMap keeps
 * the columns in the order they are put.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.admin.resource.action.base.ActionBase;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternDao;
import ru.seltevo.common.Utils;

/**
 * Сохраняет шаблон договора pid (-1 - новый) из атрибутов вкладок редактора шаблонов.
 */
public class ActionUpdateContractPattern extends ActionBase {

    @Override
    public void doAction() throws Exception {
        // Every key is always put, so a field missing from the request is passed as its fallback
        // value.
        Map<String, Object> values = new LinkedHashMap<>();
        values.put( "title", text( "title" ) );
        // Only "true", in any letter case, gives true; a missing value gives false.
        values.put( "hidden", Boolean.parseBoolean( getParameter( "hidden" ) ) );
        // Several request names differ from their column names: dtl goes to days_to_live, face to
        // fc and parameter to params_group_id.
        values.put( "days_to_live", getIntParameter( "dtl", 0 ) );
        values.put( "name_pattern_id", getIntParameter( "name_pattern_id", 0 ) );
        values.put( "domain_id", getIntParameter( "domainId", 0 ) );
        // BigDecimal.ZERO is the fallback when the limit is absent.
        values.put( "closesumma", Utils.parseBigDecimal( getParameter( "limit" ), BigDecimal.ZERO ) );
        values.put( "limit_mode", text( "limitMode" ) );
        values.put( "fc", getIntParameter( "face", 0 ) );
        values.put( "mode", getIntParameter( "mode", 0 ) );
        values.put( "status", getIntParameter( "status", 0 ) );
        values.put( "pattern_id", getIntParameter( "title_pattern_id", 0 ) );
        values.put( "params_group_id", getIntParameter( "parameter", 0 ) );
        // web_menu_id falls back to -1, while the other ids fall back to 0.
        values.put( "web_menu_id", getIntParameter( "web_menu_id", -1 ) );
        values.put( "pattern_mode", text( "pattern_mode" ) );
        values.put( "master_handler_class", text( "masterHandlerClass" ) );
        values.put( "master_required_parameter_ids", text( "masterRequiredParameterIds" ) );
        values.put( "master_optional_parameter_ids", text( "masterOptionalParameterIds" ) );
        values.put( "master_tariff_mode", text( "masterTariffMode" ) );
        // These list fields use the same name in the request and in the column;
        // ActionGetPatternInfo reads them back as attributes.
        for( String list : new String[] { "modules", "plugins", "labels", "tariff_groups", "tariffs", "objects" } ) {
            values.put( list, text( list ) );
        }
        values.put( "script_id", getIntParameter( "script_id", 0 ) );
        new ContractPatternDao( con ).update( getIntParameter( "pid", -1 ), values );
    }

    private String text( String name ) {
        // A missing text parameter is stored as an empty string, never as null.
        return Objects.toString( getParameter( name ), "" );
    }
}
