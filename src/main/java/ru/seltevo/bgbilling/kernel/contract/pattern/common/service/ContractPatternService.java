/*
 * Web service interface for contract-pattern work: named-number counters, the list of patterns
 * with their wizard parameters and tariffs, the editor reference data, and reading and changing
 * number sequences and generators. Every method declares Exception, so each caller must handle a
 * failed call.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service;

import java.util.List;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractParameterData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractPatternInfo;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.ContractTariffData;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.dto.PatternData;
import ru.seltevo.bgbilling.kernel.generator.common.bean.BGGenerator;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.BGSequence;
import ru.seltevo.common.model.IdTitle;

/**
 * Шаблоны договоров, их генераторы номеров, последовательности и именованные номера.
 */
@WebService
public interface ContractPatternService {

    public List<ContractPatternNamedNumber> numedNumberPatternList() throws Exception;

    /**
     * Stores a named number; deleteNamedNumber removes one by id.
     */
    public void updateNamedNumber( ContractPatternNamedNumber namedNumber ) throws Exception;

    /**
     * Следующее значение счётчика title (счётчика нет - заводится с 1).
     */
    public int getNextNamedNumberIndex( String title ) throws Exception;

    public void deleteNamedNumber( int id ) throws Exception;

    /**
     * Нескрытые шаблоны доменов пользователя для создания договора; при nondef == null (и ключе
     * contract.template.default.enable) первым идёт шаблон "По умолчанию" с кодом 0.
     */
    public List<ContractPatternInfo> contractPatternlist( String nondef ) throws Exception;

    /**
     * Wizard parameters for the given pattern id, each carrying its type and required flag.
     */
    public List<ContractParameterData> contractPatternContractParameterList( int contractPatternId ) throws Exception;

    public List<KeyValue> contractParameterGroupList() throws Exception;

    public List<KeyValue> contractCommentPatternList() throws Exception;

    /**
     * Тарифы, действующие сегодня в первой группе тарифов шаблона с режимом мастера
     * "selectTariffFromGroup"; иначе null.
     */
    public List<ContractTariffData> contractPatternTariffList( int contractPatternId ) throws Exception;

    public List<IdTitle> contractPatterns( boolean showHidden ) throws Exception;

    /**
     * Returns the PatternData type that the editor tabs take in setData.
     */
    public PatternData patternDataGet() throws Exception;

    /**
     * Sequences, and generators below, follow one shape: a full list, an id-and-title list, a get
     * by id, an update returning an int and a delete by id returning a boolean.
     */
    public List<BGSequence> patternSequenceList() throws Exception;

    public List<IdTitle> patternSequenceTitles() throws Exception;

    public BGSequence patternSequenceGet( int sequenceId ) throws Exception;

    public int patternSequenceUpdate( BGSequence sequence ) throws Exception;

    public boolean patternSequenceDelete( int sequenceId ) throws Exception;

    public List<BGGenerator> patternGeneratorList() throws Exception;

    public List<IdTitle> patternGeneratorTitles() throws Exception;

    public BGGenerator patternGeneratorGet( int generatorId ) throws Exception;

    public int patternGeneratorUpdate( BGGenerator generator ) throws Exception;

    public boolean patternGeneratorDelete( int generatorId ) throws Exception;
}
