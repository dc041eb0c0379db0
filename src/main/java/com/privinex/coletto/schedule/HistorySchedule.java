/*
 * Schedule that adds a date and a favorite value; both date setters write the same field, so the
 * later call wins, and any nonzero favorite counts as true.
 */
package com.privinex.coletto.schedule;

import android.content.Context;

public class HistorySchedule extends Schedule {
    private long date;
    private int favorite;

    public HistorySchedule(Context context) {
        super(context);
    }

    public void setCreateDate(long date) {
        this.date = date;
    }

    public void setUpdateDate(long date) {
        this.date = date;
    }

    public void setIsFavorite(int favorite) {
        this.favorite = favorite;
    }

    public boolean isFavorite() {
        return (this.favorite == 0) ? false : true;
    }
}
