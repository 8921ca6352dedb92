/*
 * Bundles the options and the current contract tariff for the contract tariff wizard, plus one
 * flag per editable field of that tariff. The lists start empty, and their getters return the
 * stored lists themselves rather than copies.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Данные мастера тарифа договора: планы на выбор, группы тарифов, заполненный тариф и какие его
 * поля можно менять.
 */
public class ContractTariffMasterData {

    private List<IdTitle> tariffs = new ArrayList<>();
    private List<IdTitle> tariffGroups = new ArrayList<>();
    /**
     * Stays null until set, so code reading this object must handle the case with no tariff.
     */
    private ContractTariff contractTariff;
    /**
     * All five edit flags start true, so every field is editable until its flag is cleared. The
     * flags cover comment, group, period start, period end and position.
     */
    private boolean editComment = true;
    private boolean editGroup = true;
    private boolean editPeriodFrom = true;
    private boolean editPeriodTo = true;
    private boolean editPosition = true;

    public List<IdTitle> getTariffs() {
        return tariffs;
    }

    public void setTariffs( List<IdTitle> tariffs ) {
        this.tariffs = tariffs;
    }

    public List<IdTitle> getTariffGroups() {
        return tariffGroups;
    }

    public void setTariffGroups( List<IdTitle> tariffGroups ) {
        this.tariffGroups = tariffGroups;
    }

    public ContractTariff getContractTariff() {
        return contractTariff;
    }

    public void setContractTariff( ContractTariff contractTariff ) {
        this.contractTariff = contractTariff;
    }

    public boolean isEditComment() {
        return editComment;
    }

    public void setEditComment( boolean editComment ) {
        this.editComment = editComment;
    }

    public boolean isEditGroup() {
        return editGroup;
    }

    public void setEditGroup( boolean editGroup ) {
        this.editGroup = editGroup;
    }

    public boolean isEditPeriodFrom() {
        return editPeriodFrom;
    }

    public void setEditPeriodFrom( boolean editPeriodFrom ) {
        this.editPeriodFrom = editPeriodFrom;
    }

    public boolean isEditPeriodTo() {
        return editPeriodTo;
    }

    public void setEditPeriodTo( boolean editPeriodTo ) {
        this.editPeriodTo = editPeriodTo;
    }

    public boolean isEditPosition() {
        return editPosition;
    }

    public void setEditPosition( boolean editPosition ) {
        this.editPosition = editPosition;
    }
}
