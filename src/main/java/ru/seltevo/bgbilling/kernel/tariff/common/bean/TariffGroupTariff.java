/*
 * Bean linking a plan, identified by the code and title from IdTitle, to a group, with a period
 * from date1 to date2 and a comment.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.Date;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план в группе (код - код плана) с периодом и комментарием.
 */
public class TariffGroupTariff
    extends IdTitle {

    /**
     * The comment defaults to an empty string, not null. The dates stay null until set and are
     * stored as the references given.
     */
    private String comment = "";
    private Date date1;
    private Date date2;

    public String getComment() {
        return comment;
    }

    public void setComment( String comment ) {
        this.comment = comment;
    }

    public Date getDate1() {
        return date1;
    }

    public void setDate1( Date date1 ) {
        this.date1 = date1;
    }

    public Date getDate2() {
        return date2;
    }

    public void setDate2( Date date2 ) {
        this.date2 = date2;
    }
}
