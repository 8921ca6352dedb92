/*
 * Serves tariff options as a web service: option definitions are read and changed through
 * TariffOptionDao, and options attached to a contract are activated, ended, resumed or removed
 * through ContractTariffOptionDao. tariffOptionListAvailable decides for a contract at a moment
 * whether each option is enabled and which activation modes apply then, and activation reuses that
 * list to check its input. An activation period comes either from an explicit period or from the
 * mode's rule string, which end, shift, endOf and truncate turn into times on a Monday-first
 * calendar. Each SQL step runs through call(), and every DAO is built fresh on getConnection(), so
 * the service keeps no state between calls.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.service;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Тарифные опции. Период активации по правилу режима "начало-конец" (см.
 * TariffOptionActivateModesEditor): начало "now" или "now+_N_единица_начало единицы", конец
 * "on_N_единица" (N единиц от начала), "end_unlim" (бессрочно) или
 * "end_start+|now+_N_единица_конец единицы".
 */
@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService")
public class TariffOptionServiceImpl extends AbstractService implements TariffOptionService {

    /** Создавать ли расход при активации опции. */
    private static final String CHARGE_KEY = "tariff.option.charge";

    /**
     * Maps the unit words of a period rule to Calendar fields for Calendar.add, so "month" with 2
     * adds two months; a word not in the map gives null, which fails when it is unboxed for add.
     */
    private static final Map<String, Integer> UNITS = Map.of( "min", Calendar.MINUTE, "hour", Calendar.HOUR_OF_DAY, "day", Calendar.DAY_OF_MONTH,
                                                              "week", Calendar.WEEK_OF_YEAR, "month", Calendar.MONTH, "year", Calendar.YEAR );

    /** Единица, до конца которой опция действует после деактивации, по режиму деактивации. */
    private static final String[] DEACTIVATION_UNITS = { null, "day", "week", "month", "hour", "year" };

    /**
     * Callback that may throw SQLException, so DAO calls can be written as lambdas and passed to
     * call().
     */
    private interface Call<T> {
        T call() throws SQLException, BGException;
    }

    /**
     * Runs the callback and turns SQLException into the inherited error(e); BGException from the
     * callback passes through unchanged.
     */
    private <T> T call( Call<T> call ) throws BGException {
        try {
            return call.call();
        }
        catch( SQLException e ) {
            throw error( e );
        }
    }

    /**
     * A new DAO on the current connection each time; nothing is cached in the service.
     */
    private TariffOptionDao options() {
        return new TariffOptionDao( getConnection() );
    }

    private ContractTariffOptionDao contractOptions() {
        return new ContractTariffOptionDao( getConnection() );
    }

    @Override
    public List<TariffOption> tariffOptionList() throws BGException {
        return call( () -> options().list( null ) );
    }

    @Override
    public TariffOption tariffOptionGet( int id ) throws BGException {
        return call( () -> options().get( id ) );
    }

    @Override
    public void tariffOptionUpdate( TariffOption option ) throws BGException {
        call( () -> {
            options().update( option );
            return null;
        } );
    }

    @Override
    public void tariffOptionDelete( int id ) throws BGException {
        call( () -> {
            options().delete( id );
            return null;
        } );
    }

    @Override
    public String configOption() throws BGException {
        // Answers with a JSON array holding one object with "name" set to the charge setting key
        // and "value" set to its boolean, which is true when the setting is absent.
        return new JSONArray().put( new JSONObject().put( "name", CHARGE_KEY ).put( "value", Setup.getSetup().getBoolean( CHARGE_KEY, true ) ) ).toString();
    }

    @Override
    public List<TariffOption> tariffOptionListAvailable( int contractId, Date time, Integer tariffPlanId, boolean web, boolean onlyEnable )
        throws BGException {
        // A null time means the current moment; the same moment is used for plans, active options
        // and mode dates.
        Date at = time == null ? new Date() : time;
        return call( () -> {
            // Tariff plans and active option ids of the contract at that moment feed the enable
            // test below.
            Set<Integer> plans = contractOptions().tariffPlanIds( contractId, at );
            Set<Integer> active = contractOptions().activeOptionIds( contractId, at );
            List<TariffOption> result = new ArrayList<>();
            for( TariffOption option : options().list( null ) ) {
                // && binds tighter than ||: an option is skipped when a plan filter is given and
                // the option is not linked to it, or when the caller is web and the option is
                // hidden for web.
                if( tariffPlanId != null && !option.getTariffIdSet().contains( tariffPlanId ) || web && option.isHideForWeb() ) {
                    continue;
                }
                // опция без тарифных планов доступна договору с любым тарифом
                option.setEnable( (option.getTariffIdSet().isEmpty() || !Collections.disjoint( plans, option.getTariffIdSet() ))
                                  && active.containsAll( option.getDepends() ) && Collections.disjoint( active, option.getIncompatible() ) );
                // The mode list is emptied and refilled from modes() with only the modes whose
                // date range covers the moment.
                option.getActivateModeList().clear();
                for( TariffOptionActivateMode mode : options().modes( option.getId() ) ) {
                    if( TimeUtils.dateInRange( at, mode.getDateFrom(), mode.getDateTo() ) ) {
                        option.getActivateModeList().add( mode );
                    }
                }
                // With onlyEnable false, disabled options are returned as well, carrying
                // enable=false.
                if( option.isEnable() || !onlyEnable ) {
                    result.add( option );
                }
            }
            return result;
        } );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionList( int contractId, Date time ) throws BGException {
        return call( () -> contractOptions().list( contractId, "(o.time2 IS NULL OR o.time2>=?)", time ) );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionHistory( int contractId, Date time, boolean all ) throws BGException {
        return call( () -> contractOptions().list( contractId, "(? OR o.time2<?)", all, time ) );
    }

    @Override
    public void contractTariffOptionActivate( ContractTariffOptionData data ) throws BGException {
        // One moment serves both the availability check and the period computation, so they agree.
        Date now = new Date();
        // No plan filter and web=false, so options hidden for web can still be activated here; an
        // unknown option id gives null.
        TariffOption option = tariffOptionListAvailable( data.getContractId(), now, null, false, false ).stream()
            .filter( o -> o.getId() == data.getOptionId() ).findFirst().orElse( null );
        if( option == null || !option.isEnable() ) {
            throw new BGMessageException( "Опция недоступна договору по тарифам или зависимостям опций" );
        }
        // The requested mode must be one of those kept for the current moment.
        TariffOptionActivateMode mode = option.getActivateModeList().stream().filter( m -> m.getId() == data.getModeId() ).findFirst().orElse( null );
        if( mode == null ) {
            throw new BGMessageException( "Режим активации не действует на текущую дату" );
        }

        ContractTariffOption contractOption = new ContractTariffOption();
        contractOption.setOptionId( option.getId() );
        contractOption.setModeId( mode.getId() );
        contractOption.setOptionComment( data.getComment() );
        contractOption.setSumma( mode.getChargeSumma() );
        // An explicit period wins: the start is cut to 00:00:00 of its day (now when no start is
        // given), and the end becomes 23:59:59 of the end day, or null for unlimited.
        if( data.getPeriod() != null ) {
            Calendar from = calendar( data.getPeriod().getDateFrom() == null ? now : data.getPeriod().getDateFrom() );
            truncate( from, "day" );
            contractOption.setTimeFrom( from.getTime() );
            contractOption.setTimeTo( data.getPeriod().getDateTo() == null ? null : endOf( calendar( data.getPeriod().getDateTo() ), "day" ) );
        }
        else {
            // Without a rule the mode counts as "now-end_unlim". Example
            // "now+_1_month_monthStart-on_1_month": start tokens now+, 1, month, monthStart move
            // to the first day of next month at 00:00:00, and the end lands one month later minus
            // one second.
            String[] startEnd = (mode.getActivatePeriod() == null ? "now-end_unlim" : mode.getActivatePeriod()).split( "-" );
            String[] start = startEnd[0].split( "_" );
            Calendar from = calendar( now );
            // A start of plain "now" has one token and keeps the exact current time without
            // truncation.
            if( start.length == 4 ) {
                shift( from, start[1], start[2], start[3] );
            }
            contractOption.setTimeFrom( from.getTime() );
            // The end is derived from the computed start (for "on" and "start+") or from now (for
            // "now+").
            contractOption.setTimeTo( end( startEnd[1].split( "_" ), from.getTime(), now ) );
        }

        // The charge is written before the option so that its id can be stored with the contract
        // option; chargeId stays 0 when no charge is made.
        call( () -> {
            int chargeId = 0;
            // A charge is made only for a positive sum and when the setting allows it, which it
            // does by default.
            if( mode.getChargeSumma().signum() > 0 && Setup.getSetup().getBoolean( CHARGE_KEY, true ) ) {
                Charge charge = Charge.builder().setContractId( data.getContractId() ).setTypeId( mode.getChargeTypeId() ).setUserId( userId )
                    .setDate( contractOption.getTimeFrom() ).setSum( mode.getChargeSumma() ).setComment( "Тарифная опция \"" + option.getTitle() + "\"" ).build();
                new ChargeDao( getConnection() ).update( charge );
                // The id is read from the charge after it is saved and passed on to insert.
                chargeId = charge.getId();
            }
            return contractOptions().insert( data.getContractId(), contractOption, chargeId, userId );
        } );
    }

    @Override
    public void contractTariffOptionDeactivate( int contractId, int contractOptionId ) throws BGException {
        ContractTariffOption option = contractOption( contractId, contractOptionId );
        // Only an option with no end time can be deactivated.
        if( option.getTimeTo() != null ) {
            throw new BGMessageException( "Деактивировать можно только бессрочную опцию" );
        }
        Date now = new Date();
        // The deactivation mode indexes DEACTIVATION_UNITS: 0 ends at once, 1 at the end of the
        // current day, 2 week, 3 month, 4 hour, 5 year. Example: mode 3 at 14:35 gives 23:59:59 on
        // the last day of this month.
        String unit = DEACTIVATION_UNITS[mode( option ).getDeactivationMode()];
        Date timeTo = unit == null ? now : endOf( calendar( now ), unit );
        call( () -> {
            // Stores the new end together with the deactivation moment, which reactivation checks
            // later.
            contractOptions().setEnd( option.getId(), timeTo, now );
            return null;
        } );
    }

    @Override
    public void contractTariffOptionReactivate( int contractId, int contractOptionId ) throws BGException {
        ContractTariffOption option = contractOption( contractId, contractOptionId );
        // Reactivation needs a recorded deactivation and an end that has not yet passed.
        if( option.getDeactivatedTime() == null || option.getTimeTo() == null || option.getTimeTo().before( new Date() ) ) {
            throw new BGMessageException( "Опция не деактивирована или уже закончилась" );
        }
        // Only reactivation mode 1 allows it; the default mode from mode() applies when the stored
        // mode is gone.
        if( mode( option ).getReactivationMode() != 1 ) {
            throw new BGMessageException( "Реактивация запрещена режимом активации опции" );
        }
        call( () -> {
            // Clearing both the end and the deactivation time makes the option unlimited again.
            contractOptions().setEnd( option.getId(), null, null );
            return null;
        } );
    }

    @Override
    public void contractTariffOptionDelete( int contractId, int contractOptionId, boolean web ) throws BGException {
        ContractTariffOption option = contractOption( contractId, contractOptionId );
        TariffOptionActivateMode mode = mode( option );
        // Delete mode 0 forbids deletion everywhere, 1 forbids it only from web, and other values
        // allow it.
        if( mode.getDeleteMode() == 0 || web && mode.getDeleteMode() == 1 ) {
            throw new BGMessageException( "Удаление опции запрещено режимом активации" );
        }
        call( () -> {
            // delete returns the linked charge id. The charge is also removed when delete-charge
            // mode is 2, or when it is 1 and the option has not started yet. Example: mode 1 and a
            // start next month removes the charge, while a start last week keeps it.
            int chargeId = contractOptions().delete( option.getId() );
            if( chargeId > 0 && (mode.getDeleteChargeMode() == 2 || mode.getDeleteChargeMode() == 1 && option.getTimeFrom().after( new Date() )) ) {
                new ChargeDao( getConnection() ).delete( chargeId );
            }
            return null;
        } );
    }

    private ContractTariffOption contractOption( int contractId, int id ) throws BGException {
        ContractTariffOption option = call( () -> contractOptions().get( contractId, id ) );
        // A missing contract option becomes a message for the user rather than a null.
        if( option == null ) {
            throw new BGMessageException( "Опция договора не найдена" );
        }
        return option;
    }

    /**
     * Режим, в котором активирована опция; удалённый режим - режим по умолчанию.
     */
    private TariffOptionActivateMode mode( ContractTariffOption option ) throws BGException {
        // Modes are reloaded from the option definition, so changes to a mode's settings affect
        // options already activated in it.
        return call( () -> options().modes( option.getOptionId() ) ).stream().filter( m -> m.getId() == option.getModeId() ).findFirst()
            .orElse( new TariffOptionActivateMode() );
    }

    /**
     * Окончание по части правила end: null - бессрочно.
     */
    private static Date end( String[] end, Date from, Date now ) {
        // "on_N_unit" counts N units from the start, minus one second. Example: a start at
        // 00:00:00 on the 1st with on_1_month ends at 23:59:59 on the last day of that month.
        if( "on".equals( end[0] ) ) {
            Calendar to = calendar( from );
            to.add( UNITS.get( end[2] ), Integer.parseInt( end[1] ) );
            to.add( Calendar.SECOND, -1 );
            return to.getTime();
        }
        // Short rules such as "end_unlim" (2 tokens) mean no end.
        if( end.length < 5 ) {
            return null;
        }
        // Tokens are end, start+ or now+, N, unit and alignment; start+ counts from the computed
        // start, anything else counts from now.
        Calendar to = calendar( "start+".equals( end[1] ) ? from : now );
        to.add( UNITS.get( end[3] ), Integer.parseInt( end[2] ) );
        // Alignment "no" ends exactly N units later minus one second.
        if( "no".equals( end[4] ) ) {
            to.add( Calendar.SECOND, -1 );
            return to.getTime();
        }
        // "monthEnd" becomes "month". Example: "end_now+_0_month_monthEnd" gives the last second
        // of the current month.
        return endOf( to, end[4].replace( "End", "" ) );
    }

    /**
     * Сдвигает время на value единиц unit и ставит на начало единицы mode ("monthStart"...; "no" -
     * без выравнивания).
     */
    private static void shift( Calendar time, String value, String unit, String mode ) {
        // Adds first and aligns afterwards, so "now+_1_week_weekStart" gives Monday 00:00:00 of
        // next week.
        time.add( UNITS.get( unit ), Integer.parseInt( value ) );
        if( !"no".equals( mode ) ) {
            truncate( time, mode.replace( "Start", "" ) );
        }
    }

    /**
     * Последняя секунда единицы unit, в которую попадает время.
     */
    private static Date endOf( Calendar time, String unit ) {
        // Changes the passed calendar: it cuts to the unit start, adds one unit and steps back one
        // second. Example: "day" at 14:35 gives 23:59:59 of that day.
        truncate( time, unit );
        time.add( UNITS.get( unit ), 1 );
        time.add( Calendar.SECOND, -1 );
        return time.getTime();
    }

    /**
     * Начало единицы unit, в которую попадает время.
     */
    private static void truncate( Calendar time, String unit ) {
        // Fields are cleared from the smallest up and stop at the requested unit. Week moves to
        // Monday of the same week, which relies on the Monday-first calendar from calendar(). Any
        // unit other than min, hour, day or week is treated as month, and year also sets January.
        time.set( Calendar.MILLISECOND, 0 );
        time.set( Calendar.SECOND, 0 );
        if( "min".equals( unit ) ) {
            return;
        }
        time.set( Calendar.MINUTE, 0 );
        if( "hour".equals( unit ) ) {
            return;
        }
        time.set( Calendar.HOUR_OF_DAY, 0 );
        if( "week".equals( unit ) ) {
            time.set( Calendar.DAY_OF_WEEK, Calendar.MONDAY );
        }
        else if( !"day".equals( unit ) ) {
            time.set( Calendar.DAY_OF_MONTH, 1 );
            if( "year".equals( unit ) ) {
                time.set( Calendar.MONTH, Calendar.JANUARY );
            }
        }
    }

    private static Calendar calendar( Date date ) {
        Calendar result = new GregorianCalendar();
        // Monday as first day makes week truncation and "week" units begin on Monday whatever the
        // default locale is.
        result.setFirstDayOfWeek( Calendar.MONDAY );
        result.setTime( date );
        return result;
    }
}
