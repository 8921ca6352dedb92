/*
 * Reference lists for the pattern editor, tariff groups and behaviour scripts, which the tariff
 * and script tabs read in setData.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.dto;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочники редактора шаблонов: группы тарифов и скрипты поведения.
 */
public class PatternData {

    /**
     * Both lists start empty rather than null, so a new PatternData can be read without setting
     * them first.
     */
    private List<IdTitle> tariffGroupList = new ArrayList<>();
    private List<IdTitle> scriptList = new ArrayList<>();

    public List<IdTitle> getTariffGroupList() {
        return tariffGroupList;
    }

    public void setTariffGroupList( List<IdTitle> tariffGroupList ) {
        this.tariffGroupList = tariffGroupList;
    }

    public List<IdTitle> getScriptList() {
        return scriptList;
    }

    public void setScriptList( List<IdTitle> scriptList ) {
        this.scriptList = scriptList;
    }
}
