/*
 * Holds the record of peron occurrences: the publish dates, the enabled flag, the refresh and
 * peron intervals, the last refresh time, and the last normal and always occurrence. canRefresh
 * compares the minutes since lastRefreshDate with intervalRefreshMin, and updateLastRefreshDate
 * moves that mark forward. updateSendHistory writes either the normal slot or the always slot,
 * never both. The *AsString getters render dates in one text pattern for storage. The interval
 * getters clamp the stored field and write the clamped value back.
 */
package jp.co.weltalin.android.common.apn;

import java.util.Date;

import org.apache.http.impl.cookie.DateUtils;

/**
 * ペロン発生の記録を保持
 *
 */
public class YAINHistory {

	/** パブリッシュ日付（通常発生用） */
	private String publishDate;

	/** パブリッシュ日付（常時発生用） */
    private String alwaysPublishDate;
    
    /** 有効/無効の状態 */
    private boolean enabled;
    
    /** 前回リフレッシュしてから、次にリフレッシュできるまでの間隔。単位：分。 */
	private int intervalRefreshMin;

	/** ペロン発生の間隔。単位：分。 */
	private int intervalPeronMin;

	/** 最後にリフレッシュした日付（canRefreshの判定に使う） */
    private Date lastRefreshDate;
    
    /** 最後に通常発生した日付 */
    private Date normalLastPeronDate;
    
    /** 最後に通常発生したパッケージ */
    private String normalLastPeronPackage;

    /** 最後に常時発生した日付 */
    private Date alwaysLastPeronDate;
    
    /**
     * Package of the last always-type occurrence, set together with alwaysLastPeronDate by
     * updateSendHistory.
     */
    private String alwaysLastPeronPackage;
    
    /**
     * First launch date, only set and read through its accessors and stored as text like the other
     * dates.
     */
    private Date initialLaunchDate;
    
    /**
     * True when no refresh has been recorded or when at least intervalRefreshMin whole minutes
     * have passed. For example, with an interval of 120, a refresh 90 minutes ago gives false and
     * one 120 minutes ago gives true. The raw field is read, not the clamping getter, so a stored
     * value below 60 is compared as is until getIntervalRefreshMin has run.
     */
    public boolean canRefresh() {
    	
    	boolean yes = true;
    	
    	Date now = new Date();

    	if (lastRefreshDate != null) {
    		// 前回リフレッシュからの経過分数
    		long diffMin = now.getTime() - lastRefreshDate.getTime();
    		// Integer division drops the remainder, so 119 minutes 59 seconds counts as 119.
    		diffMin /= (1000L * 60);
    		// The comparison is strict, so an elapsed time equal to the interval allows a refresh.
    		// If the clock is set back, diffMin turns negative and blocks a refresh unless the
    		// interval is negative too.
    		if (intervalRefreshMin > (int)diffMin) {
    			yes = false;
    		}
    	}
    	
        return yes;
    }
    
    /**
     * lastRefreshDateをStringにしたものを返す。
     * この形式で保存
     */
    public String getLastRefreshDateAsString() {
    	// A missing date gives null instead of text, and the mapper passes that null straight to
    	// the editor.
    	return lastRefreshDate == null ? null : DateUtils.formatDate(lastRefreshDate, "EEE MMM d HH:mm:ss yyyy");
    }
    
    /**
     * 最後にリフレッシュした日付を更新する。
     * @param headerDate サーバーの日付（nullなら現在日時）
     */
    public void updateLastRefreshDate(Date headerDate) {
    	// A null server date falls back to the device clock, so later canRefresh checks measure
    	// from local time.
    	setLastRefreshDate(headerDate == null ? new Date() : headerDate);
    }
    
    /**
     * 送信履歴を更新する。
     */
	public void updateSendHistory(YAINModel model, YAINModel.AppInfo app, Date headerDate) {
		
		// Always-type apps update only the always fields and take the app's own publish date. All
		// other apps update the normal fields and take the model-wide publish date.
		if (app.isAlwaysPeron()) {
			// 常時
			alwaysLastPeronPackage = app.getPackage();
			// headerDate is stored as given, even when null, unlike updateLastRefreshDate, which
			// substitutes the current time.
			alwaysLastPeronDate = headerDate;
			alwaysPublishDate = app.getAlwaysPublishedDate();
		} else {
			// 通常
			normalLastPeronPackage = app.getPackage();
			normalLastPeronDate = headerDate;
			publishDate = model.getPublishedDate();
		}
		
	}
	
	/**
	 * @return the intervalRefreshMin
	 */
	public int getIntervalRefreshMin() {
		// 最小１時間
		int min = 60;
		// The clamp is stored back, so this getter changes state. For example, 30 becomes 60 and
		// 2000 becomes 1440, and canRefresh and toString see the new value afterward.
		if (intervalRefreshMin < min) {
			intervalRefreshMin = min;
		} else if (intervalRefreshMin > 24 * 60) {
			// 最大１日
			intervalRefreshMin = 24 * 60;
		}
		return intervalRefreshMin;
	}

	/**
	 * @param intervalRefreshMin the intervalRefreshMin to set
	 */
	public void setIntervalRefreshMin(int intervalRefreshMin) {
		this.intervalRefreshMin = intervalRefreshMin;
	}

	/**
	 * @return the intervalPeronMin
	 */
	public int getIntervalPeronMin() {
		// 最小１時間
		int min = 60;
		// Only the lower bound of 60 applies and is stored back, with no upper limit, so 5000 is
		// returned unchanged.
		if (intervalPeronMin < min) {
			intervalPeronMin = min;
		}
		return intervalPeronMin;
	}

	/**
	 * @param intervalPeronMin the intervalPeronMin to set
	 */
	public void setIntervalPeronMin(int intervalPeronMin) {
		this.intervalPeronMin = intervalPeronMin;
	}

	/**
	 * @return the publishDate
	 */
	public String getPublishDate() {
		return publishDate;
	}

	/**
	 * @param publishDate the publishDate to set
	 */
	public void setPublishDate(String publishDate) {
		this.publishDate = publishDate;
	}

	/**
	 * @return the alwaysPublishDate
	 */
	public String getAlwaysPublishDate() {
		return alwaysPublishDate;
	}

	/**
	 * @param alwaysPublishDate the alwaysPublishDate to set
	 */
	public void setAlwaysPublishDate(String alwaysPublishDate) {
		this.alwaysPublishDate = alwaysPublishDate;
	}


	/**
	 * @return the enabled
	 */
	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @param enabled the enabled to set
	 */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/**
	 * @param lastRefreshDate the lastRefreshDate to set
	 */
	public void setLastRefreshDate(Date lastRefreshDate) {
		this.lastRefreshDate = lastRefreshDate;
	}

	/**
	 * @return the normalLastPeronDate
	 */
	public Date getNormalLastPeronDate() {
		return normalLastPeronDate;
	}

	/**
	 * @param normalLastPeronDate the normalLastPeronDate to set
	 */
	public void setNormalLastPeronDate(Date normalLastPeronDate) {
		this.normalLastPeronDate = normalLastPeronDate;
	}

	/**
	 * normalLastPeronDateをStringにしたものを返す。
	 * この形式で保存
	 */
	public String getNormalLastPeronDateAsString() {
		return normalLastPeronDate == null ? null : DateUtils.formatDate(normalLastPeronDate, "EEE MMM d HH:mm:ss yyyy");
	}

	/**
	 * @return the normalLastPeronPackage
	 */
	public String getNormalLastPeronPackage() {
		return normalLastPeronPackage;
	}

	/**
	 * @param normalLastPeronPackage the normalLastPeronPackage to set
	 */
	public void setNormalLastPeronPackage(String normalLastPeronPackage) {
		this.normalLastPeronPackage = normalLastPeronPackage;
	}

	

	/**
	 * @return the alwaysLastPeronDate
	 */
	public Date getAlwaysLastPeronDate() {
		return alwaysLastPeronDate;
	}

	/**
	 * @param alwaysLastPeronDate the alwaysLastPeronDate to set
	 */
	public void setAlwaysLastPeronDate(Date alwaysLastPeronDate) {
		this.alwaysLastPeronDate = alwaysLastPeronDate;
	}

	/**
	 * alwaysLastPeronDateをStringにしたものを返す。
	 * この形式で保存
	 */
	public String getAlwaysLastPeronDateAsString() {
		return alwaysLastPeronDate == null ? null : DateUtils.formatDate(alwaysLastPeronDate, "EEE MMM d HH:mm:ss yyyy");
	}

	/**
	 * @return the alwaysLastPeronPackage
	 */
	public String getAlwaysLastPeronPackage() {
		return alwaysLastPeronPackage;
	}

	/**
	 * @param alwaysLastPeronPackage the alwaysLastPeronPackage to set
	 */
	public void setAlwaysLastPeronPackage(String alwaysLastPeronPackage) {
		this.alwaysLastPeronPackage = alwaysLastPeronPackage;
	}

	/**
	 * @return the initialLaunchDate
	 */
	public Date getInitialLaunchDate() {
		return initialLaunchDate;
	}

	/**
	 * @param initialLaunchDate the initialLaunchDate to set
	 */
	public void setInitialLaunchDate(Date initialLaunchDate) {
		this.initialLaunchDate = initialLaunchDate;
	}

	/**
	 * initialLaunchDateをStringにしたものを返す。
	 * この形式で保存
	 */
	public String getInitialLaunchDateAsString() {
		return initialLaunchDate == null ? null : DateUtils.formatDate(initialLaunchDate, "EEE MMM d HH:mm:ss yyyy");
	}

	/**
	 * Intervals are printed from the fields, so they show unclamped values unless a getter has
	 * already run. Dates use Date.toString, not the storage pattern.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder(256);
		sb.append("  PublishDate=").append(getPublishDate()).append("\n");
		sb.append("  PublishDateAlways=").append(getAlwaysPublishDate()).append("\n");
		sb.append("  Enabled=").append(isEnabled()).append("\n");
		sb.append("  IntervalRefreshMin=").append(intervalRefreshMin).append("\n");
		sb.append("  IntervalPeronMin=").append(intervalPeronMin).append("\n");
		sb.append("  LastRefreshDate=").append(lastRefreshDate).append("\n");
		sb.append("  NormalLastPeronDate=").append(normalLastPeronDate).append("\n");
		sb.append("  NormalLastPeronPackage=").append(normalLastPeronPackage).append("\n");
		sb.append("  AlwaysLastPeronDate=").append(alwaysLastPeronDate).append("\n");
		sb.append("  AlwaysLastPeronPackage=").append(alwaysLastPeronPackage).append("\n");
		sb.append("  InitialLaunchDate=").append(initialLaunchDate);
		return sb.toString();
	}

}
