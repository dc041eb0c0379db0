/*
 * Holds one diary entry's ID, text, image paths and date-time, with -1 and null as the unset
 * defaults. The two emptiness checks treat a null image list and an empty one alike.
 */
package com.privinex.coletto.list;

import com.privinex.coletto.utils.StrUtils;

import java.util.List;

public class DiaryData {
	/**
	 * -1 marks an ID that has not been set.
	 */
	long diaryId = -1;
	String diaryContent = null;
	List<String> diaryImagePathList = null;
	long diaryDateTime = -1;
	
	public DiaryData() {
	}

	public void setDiaryId(long diaryId) {
		this.diaryId = diaryId;
	}

	public void setDiaryContent(String diaryContent) {
		this.diaryContent = diaryContent;
	}

	public void setDiaryImagePathList(List<String> diaryImagePathList) {
		this.diaryImagePathList = diaryImagePathList;
	}


	public void setDiaryDateTime(long diaryDateTime) {
		this.diaryDateTime = diaryDateTime;
	}

	public long getDiaryId() {
		return diaryId;
	}

	public String getDiaryContent() {
		return diaryContent;
	}

	public List<String> getDiaryImagePathList() {
		return diaryImagePathList;
	}
	
	/**
	 * True only when the text is empty by StrUtils and there are no images, so an entry with only
	 * a photo does not count as empty.
	 */
	public boolean isEmpty(){
		return StrUtils.isEmpty(diaryContent) && (diaryImagePathList == null || diaryImagePathList.size() <= 0);
	}
	
	public boolean isImageEmpty(){
		return (diaryImagePathList == null || diaryImagePathList.size() <= 0);
	}
}
