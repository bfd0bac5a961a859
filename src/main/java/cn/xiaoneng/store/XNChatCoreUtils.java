/*
 * Reads the SDK's configuration from a private SharedPreferences file into a map, putting defaults
 * in place of missing entries.
 */
package cn.xiaoneng.store;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

//SDK配置，保存在SharedPreferences "xn_sdk_configs"中，未设置的项取默认值
public class XNChatCoreUtils {

	public static final String CONFIG_SPNAME = "xn_sdk_configs";

	public static Map<String, String> getXNSDKconfigsFromSP(Context context) {
		SharedPreferences sp = context.getSharedPreferences(CONFIG_SPNAME, Context.MODE_PRIVATE);
		String filesdir = context.getFilesDir().getAbsolutePath();
		Map<String, String> configs = new HashMap<String, String>();
		// The name of the separate preferences file used elsewhere, for example by makeMachineId.
		configs.put("xn_spname", sp.getString("xn_spname", "xn_sdk_sp"));
		// The directories default to the app's files directory; with that at /data/files, pictures
		// go to /data/files/xn_pic/ and thumbnails to /data/files/xn_pic/thumb/.
		configs.put("xn_pic_dir", sp.getString("xn_pic_dir", filesdir + "/xn_pic/"));
		configs.put("xn_pic_thumb_dir", sp.getString("xn_pic_thumb_dir", filesdir + "/xn_pic/thumb/"));
		configs.put("xn_audio_dir", sp.getString("xn_audio_dir", filesdir + "/xn_audio/"));
		// 服务器地址没有默认值：由应用设置，或调用setFlashServerURLfromWeb
		configs.put("xn_flashserver_url_online", sp.getString("xn_flashserver_url_online", null));
		// A missing flash server entry stays null in the map, so callers must handle null.
		configs.put("xn_flashserver_url_rd", sp.getString("xn_flashserver_url_rd", null));
		configs.put("xn_flashserver_url_test", sp.getString("xn_flashserver_url_test", null));
		return configs;
	}
}
