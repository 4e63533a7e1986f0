/*
 * Small number helpers: rounding a float, mapping a video capture mode index to before/after event
 * seconds and back, and masking the middle of a string.
 */
package com.bririrex.app.ui.util;

import com.bririrex.app.sdk.bz.devmgr.model.DeviceParamInfo;
import com.bririrex.app.sdk.utils.StringUtils;

import java.math.BigDecimal;

public class NumUtil{
	public static float getScaleFloat(int count,float number){
		// new BigDecimal(float) keeps the exact binary value, so half-up rounding applies to that
		// value; for example count 1 and 2.25f give 2.3.
		BigDecimal bigNum = new BigDecimal(number);  
	    bigNum=bigNum.setScale(count,BigDecimal.ROUND_HALF_UP);  
	    return bigNum.floatValue();
	}
	
	public static int[] getFetchVideoModeValue(int selectMode){
		// Modes 0 to 3 map to equal before and after values of 0, 5, 10 or 15; any other mode
		// leaves the zero-filled array, the same result as mode 0.
		int tempValue[] = new int[2];
		if(selectMode==0){
			tempValue[0]=0;
			tempValue[1]=0;
		}else if(selectMode==1){
			tempValue[0]=5;
			tempValue[1]=5;
		}else if(selectMode==2){
			tempValue[0]=10;
			tempValue[1]=10;
		}else if(selectMode==3){
			tempValue[0]=15;
			tempValue[1]=15;
		}
		return tempValue;
	}
	
	public static int[] getFetchVideoModeValueNew(int selectMode){
		int tempValue[] = new int[2];//前,后
		if(selectMode==0){
			tempValue[0]=0;
			tempValue[1]=0;
		}else if(selectMode==1){
			tempValue[0]=5;
			tempValue[1]=5;
		}else if(selectMode==2){
			tempValue[0]=10;
			tempValue[1]=10;
		}else if(selectMode==3){
			tempValue[0]=15;
			tempValue[1]=15;
		}
		return tempValue;
	}
	
	public static int initFetchVideoModeNew(DeviceParamInfo devParamInfo){
		int selectMode = 0;
		// Only matching pairs map to a mode, e.g. 10/10 gives 2; any other pair, such as 5/10,
		// falls back to 0.
		if(devParamInfo.eventBefore==0&&devParamInfo.eventAfter==0){
			selectMode = 0;
		}else if(devParamInfo.eventBefore==5&&devParamInfo.eventAfter==5){
			selectMode = 1;
		}else if(devParamInfo.eventBefore==10&&devParamInfo.eventAfter==10){
			selectMode = 2;
		}else if(devParamInfo.eventBefore==15&&devParamInfo.eventAfter==15){
			selectMode = 3;
		}
		return selectMode;
	}
	
	public static int initFetchVideoMode(DeviceParamInfo devParamInfo){
		int selectMode = 0;
		if(devParamInfo.eventBefore==0&&devParamInfo.eventAfter==0){
			selectMode = 0;
		}else if(devParamInfo.eventBefore==5&&devParamInfo.eventAfter==5){
			selectMode = 1;
		}else if(devParamInfo.eventBefore==10&&devParamInfo.eventAfter==10){
			selectMode = 2;
		}else if(devParamInfo.eventBefore==15&&devParamInfo.eventAfter==15){
			selectMode = 3;
		}
		return selectMode;
	}

	/**
	 * 隐藏字符串中间的部分字符
	 */
	public static String hideChars(String chars) {
		if (StringUtils.isEmpty(chars)) {
			return "";
		}
		// Strings of 1 to 5 characters come back unchanged; longer ones keep the first three and
		// last two characters, so "12345678" becomes "123***78".
		if (chars.length() < 6) {
			return chars;
		}
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < chars.length(); i++) {
			char aChar = chars.charAt(i);
			if (i < 3 || i >= chars.length() - 2) {
				stringBuilder.append(aChar);
			} else {
				stringBuilder.append('*');
			}
		}
		return stringBuilder.toString();
	}

}
