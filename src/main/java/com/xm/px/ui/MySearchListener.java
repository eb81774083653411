/*
 * Unpacks a reverse-geocoding result into coordinates and address parts, then passes them to an
 * overridable method that does nothing by default.
 */
package com.xm.px.ui;

import com.baidu.mapapi.MKAddrInfo;
import com.baidu.mapapi.MKSearchListener;

/**
 * 把百度地图的反查地址结果转成 onGetAddrResult(经度, 纬度, 市, 区, 街道)，页面按需覆盖
 */
public class MySearchListener implements MKSearchListener {

	@Override
	public void onGetAddrResult(MKAddrInfo result, int iError) {
		if (result == null || iError != 0) {
			return;
		}
		// E6 values are integer millionths of a degree, so 116397000 becomes 116.397.
		double x = result.geoPt.getLongitudeE6() / 1E6;
		double y = result.geoPt.getLatitudeE6() / 1E6;
		onGetAddrResult(x, y, result.addressComponents.city, result.addressComponents.district,
				result.addressComponents.street);
	}

	public void onGetAddrResult(double x, double y, String city, String destrict, String street) {
	}
}
