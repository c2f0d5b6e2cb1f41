package com.garbenor.web.qrcode;

import com.garbenor.core.XApplication;
import com.garbenor.utils.SystemUtils;

public class QrUtils {

	public static int dipToPixel(int dip){
		return SystemUtils.dipToPixel(XApplication.getApplication(), dip);
	}
}
