/*
 * Bean for a numbering sequence, extending IdTitle. BGSequenceDao reads and writes these fields.
 */
package ru.seltevo.bgbilling.kernel.sequence.common.bean;

import java.util.Date;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceMode;
import ru.seltevo.bgbilling.kernel.sequence.common.bean.enums.BGSequenceType;
import ru.seltevo.common.model.IdTitle;

/**
 * Последовательность: счётчик номеров, сбрасываемый по режиму sequenceMode.
 */
public class BGSequence
    extends IdTitle {

    /**
     * Last number handed out. BGSequenceDao.next adds 1 to it, or starts again from 1 after a
     * reset.
     */
    private long counter;
    /**
     * Defaults to NONE, so a new sequence never resets unless a mode is set.
     */
    private BGSequenceMode sequenceMode = BGSequenceMode.NONE;
    /**
     * Time of the last reset. next() compares it with the current time to decide whether to reset.
     */
    private Date resetDate;
    /**
     * Defaults to CONTRACT, which is also the only value of the enum.
     */
    private BGSequenceType sequenceType = BGSequenceType.CONTRACT;

    public long getCounter() {
        return counter;
    }

    public void setCounter( long counter ) {
        this.counter = counter;
    }

    public BGSequenceMode getSequenceMode() {
        return sequenceMode;
    }

    public void setSequenceMode( BGSequenceMode sequenceMode ) {
        this.sequenceMode = sequenceMode;
    }

    public Date getResetDate() {
        return resetDate;
    }

    public void setResetDate( Date resetDate ) {
        this.resetDate = resetDate;
    }

    public BGSequenceType getSequenceType() {
        return sequenceType;
    }

    public void setSequenceType( BGSequenceType sequenceType ) {
        this.sequenceType = sequenceType;
    }
}
