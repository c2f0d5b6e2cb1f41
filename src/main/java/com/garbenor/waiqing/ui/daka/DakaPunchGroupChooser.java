/*
 * Picks the punch group that applies at the current app time, measured in seconds. Among groups
 * whose range holds now, the first concrete one wins, else the first such group. If none holds
 * now, the first group that starts later wins, since the scan stops there. Failing that comes the
 * first unlimited group, then the last group. It returns null only for an empty list.
 */
package com.garbenor.waiqing.ui.daka;

import com.garbenor.core.XApplication;
import com.garbenor.daka.DakaClassPunchGroup;
import com.garbenor.daka.DakaInfo;

import java.util.List;

/**
 * 打卡时间组选择器，根据 Daka 信息选择一个合适的 打卡组 
 */
public class DakaPunchGroupChooser {
	
	public DakaClassPunchGroup choosePunchGroup(DakaInfo info) {
		long currentTimeSeconds =  XApplication.getFixSystemTime() / 1000;
		final List<DakaClassPunchGroup> punchGroupList = info.getPunchGroupList();
		if (punchGroupList.size() == 0) {
			return null;
		}
		DakaClassPunchGroup firstMatchedGroup = null;
		for (DakaClassPunchGroup punchGroup : punchGroupList) {
			if (!punchGroup.isTimeInRange(currentTimeSeconds)) {
				continue;
			}
			if (firstMatchedGroup == null) {
				firstMatchedGroup = punchGroup;
			}
			
			if (punchGroup.isConcrete()) {
				return punchGroup;
			}
		}
		
		if (firstMatchedGroup != null) {
			return firstMatchedGroup;
		} 
		
		// 当前时间不在任何打卡时间段内
		DakaClassPunchGroup chosenGroup = null;
		for (DakaClassPunchGroup punchGroup : punchGroupList) {
			if (currentTimeSeconds < punchGroup.getStartTime()) {
				chosenGroup = punchGroup;
				break;
			}
			
			// An unlimited group is only a fallback here: a later group that has not started yet
			// still replaces it before the break.
			if (punchGroup.isUnlimited() && chosenGroup == null) {
				// 取第一个不限时的
				chosenGroup = punchGroup;
			}
		}
		
		if (chosenGroup == null) {
			chosenGroup = punchGroupList.get(punchGroupList.size()-1);
		}
		return chosenGroup;
	}
	
}
