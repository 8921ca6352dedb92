/*
 * Bean for a number generator: id and title from IdTitle, the pattern text, the id of the sequence
 * whose values fill ${NX}, and a generator type.
 */
package ru.seltevo.bgbilling.kernel.generator.common.bean;

import ru.seltevo.bgbilling.kernel.generator.common.bean.enums.BGGeneratorType;
import ru.seltevo.common.model.IdTitle;

/**
 * Генератор номеров: шаблон номера с подстановками и последовательность для ${NX}.
 */
public class BGGenerator
    extends IdTitle {

    private String pattern;
    private int sequenceId;
    /**
     * Defaults to CONTRACT. BGGeneratorDao writes the type only when inserting, never when
     * updating.
     */
    private BGGeneratorType generatorType = BGGeneratorType.CONTRACT;

    public String getPattern() {
        return pattern;
    }

    public void setPattern( String pattern ) {
        this.pattern = pattern;
    }

    public int getSequenceId() {
        return sequenceId;
    }

    public void setSequenceId( int sequenceId ) {
        this.sequenceId = sequenceId;
    }

    public BGGeneratorType getGeneratorType() {
        return generatorType;
    }

    public void setGeneratorType( BGGeneratorType generatorType ) {
        this.generatorType = generatorType;
    }
}
