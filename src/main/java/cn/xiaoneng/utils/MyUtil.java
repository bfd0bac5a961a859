package cn.xiaoneng.utils;

import android.content.Context;

import cn.xiaoneng.chatcore.GlobalParam;

import java.util.UUID;

/**
 * Builds client ids, a machine id that survives restarts, and per-visitor table names.
 */
public class MyUtil {

	//客户端ID：已有则沿用，否则按模式生成
	public static String makeClientid(Context context, String clientid, int model) {
		// A non-blank id is returned unchanged; otherwise model 1 gives "AndroidAPP_" and any
		// other model "AndroidSDK_", followed by the current milliseconds.
		if (clientid != null && clientid.trim().length() != 0)
			return clientid;
		return (model == 1 ? "AndroidAPP_" : "AndroidSDK_") + System.currentTimeMillis();
	}

	//设备ID：每台设备生成一次并保存，重启后不变
	public static String makeMachineId(Context context, String machineid) {
		// A non-blank id is returned; otherwise the stored id is used, or 20 hex digits from a
		// random UUID are stored once and returned from then on.
		if (machineid != null && machineid.trim().length() != 0)
			return machineid;
		XNSPHelper sp = new XNSPHelper(context, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
		machineid = sp.getValue("machineid", null);
		if (machineid == null) {
			machineid = UUID.randomUUID().toString().replace("-", "").substring(0, 20);
			sp.putValue("machineid", machineid);
		}
		return machineid;
	}

	//每个访客一张消息表，表名只含字母数字和下划线
	public static String makeGuestTableName(String visitorid) {
		// Every character that is not a letter, digit or underscore becomes "_", so "a.b@c" gives
		// "guest_a_b_c"; distinct ids can therefore map to the same table.
		return "guest_" + visitorid.replaceAll("[^A-Za-z0-9_]", "_");
	}
}
