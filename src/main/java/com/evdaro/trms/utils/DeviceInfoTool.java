/*
 * Reads phone and Wi-Fi identifiers from Android system services through the context given at
 * construction and writes them to the log under the tag "text".
 */
package com.evdaro.trms.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

public class DeviceInfoTool {
	private Context mContext;
	
	public DeviceInfoTool(Context context) {
		super();
		mContext = context;
	}

	/**
	 * Gathers the device ID, subscriber ID, build model and brand, and line number, then only logs
	 * them in one line; nothing is returned or stored.
	 */
	public void getInfo(){
		//获得手机IMEI号
		TelephonyManager mTm=(TelephonyManager)mContext.getSystemService(Context.TELEPHONY_SERVICE);
		String imei=mTm.getDeviceId();
		//获得手机IESI号
		String imsi=mTm.getSubscriberId();
		//获得手机型号
		String mtype=android.os.Build.MODEL;
		//获得手机品牌
		String mtyb=android.os.Build.BRAND;
		//获得手机号码
		String numer=mTm.getLine1Number();
		
		Log.i("text","手机"+"IMEI号："+imei+"手机"+"IESI号："+imsi+"手机型号："+mtype+"手机品牌："+mtyb+"手机号码"+numer);	
	}

	public String getMacAddress() {
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The value returned is whatever the current Wi-Fi connection info reports; it is logged
		// before it is returned.
		String mtu = wifiInfo.getMacAddress();
		Log.i("text", "手机"+"macAdd:"+mtu);
		return mtu;
	}

}
