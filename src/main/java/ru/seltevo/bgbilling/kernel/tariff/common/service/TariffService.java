package ru.seltevo.bgbilling.kernel.tariff.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffTreeNode;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarValue;
import ru.seltevo.common.model.IdTitle;

/**
 * Тарифные планы, их метки, деревья и переменные, группы тарифов. Код 0 (меньше 1) в ...Update -
 * новый объект.
 */
@WebService
public interface TariffService {

    /**
     * Планы с любой из меток labelIds (null или пусто - все).
     */
    public List<TariffPlan> tariffPlanList( List<Integer> labelIds ) throws BGException;

    /**
     * Все планы кодом и названием.
     */
    public List<IdTitle> tariffPlanTitles() throws BGException;

    public int tariffPlanUpdate( TariffPlan tariffPlan ) throws BGException;

    /**
     * Все метки тарифов; selected - метки плана.
     */
    public List<TariffLabelItem> getTariffLabelTreeItemList( int tariffPlanId ) throws BGException;

    /**
     * Метки плана - отмеченные (selected) из items (null - никаких).
     */
    public void setTariffLabelTreeItemList( int tariffPlanId, List<TariffLabelItem> items ) throws BGException;

    /**
     * TariffPanel creates labels with only parentId and title set, leaving the id at its default.
     */
    public int tariffLabelUpdate( TariffLabelItem item ) throws BGException;

    public List<TariffGroup> tariffGroupList() throws BGException;

    public TariffGroup tariffGroupGet( int id ) throws BGException;

    public void tariffGroupUpdate( TariffGroup tariffGroup ) throws BGException;

    public void tariffGroupDelete( int id ) throws BGException;

    /**
     * Переменные планов модуля moduleId (null - любого).
     */
    public List<TariffVar> tariffVars( Integer moduleId, List<Integer> tariffPlanIds ) throws BGException;

    public TariffVar tariffVarGet( int id ) throws BGException;

    public void tariffVarUpdate( TariffVar tariffVar ) throws BGException;

    /**
     * Удаляет переменную с её значениями и унаследованными от неё переменными.
     */
    public void tariffVarDelete( int id ) throws BGException;

    /**
     * varTypeCode is a TariffVarType code, such as "ipCategory".
     */
    public List<IdTitle> tariffVarListItems( int moduleId, String varTypeCode ) throws BGException;

    public void tariffVarValueSet( TariffVarValue value ) throws BGException;

    public void tariffVarValueDelete( TariffVarValue value ) throws BGException;

    /**
     * The client attaches each node to a parent already listed, so parents should come before
     * their children.
     */
    public List<TariffTreeNode> tariffTreeNodeList( int treeId ) throws BGException;

    public int tariffTreeNodeUpdate( TariffTreeNode node ) throws BGException;

    public void tariffTreeNodeDelete( int id ) throws BGException;

    /**
     * Оповещает серверные приложения об изменении дерева (отмечает время).
     */
    public void tariffTreeFlush( int treeId ) throws BGException;
}
