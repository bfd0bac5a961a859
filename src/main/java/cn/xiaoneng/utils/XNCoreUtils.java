package cn.xiaoneng.utils;

import android.util.Xml;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

/**
 * Static helpers that split a settingid, turn evaluation codes into text, and read one XML element
 * into a map.
 */
public class XNCoreUtils {

	//接待组ID为 企业ID_组号，如 kf_9979_1234 的企业ID为 kf_9979
	public static String getSiteidFromSettingid(String settingid) {
		// Cuts at the last underscore, so "kf_9979_1001" gives "kf_9979"; with no underscore, or
		// only a leading one, the input is returned whole.
		if (settingid == null)
			return null;
		int index = settingid.lastIndexOf("_");
		if (index <= 0)
			return settingid;
		return settingid.substring(0, index);
	}

	//评价分数对应的文字
	public static String getScoreText(int score) {
		// A score outside 1 to 5 gives an empty string.
		switch (score) {
		case 5:
			return "非常满意";
		case 4:
			return "满意";
		case 3:
			return "一般";
		case 2:
			return "不满意";
		case 1:
			return "非常不满意";
		default:
			return "";
		}
	}

	//问题是否解决对应的文字
	public static String getSolveText(int solvestatus) {
		// Only 1 and 0 have text; any other value gives an empty string.
		if (solvestatus == 1)
			return "已解决";
		if (solvestatus == 0)
			return "未解决";
		return "";
	}

	/**
	 * 读取xml中第一个tag元素：属性、子元素文本(以子元素名为key)，textkey不为null时自身文本存于textkey下
	 */
	public static Map<String, String> pullFromXMLToMapFU(String tag, String xml, String textkey) {
		// Parse errors are logged and whatever was read so far is returned, so an empty map means
		// the tag was absent or unreadable.
		Map<String, String> map = new HashMap<String, String>();
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(new StringReader(xml));
			int event = parser.getEventType();
			while (event != XmlPullParser.END_DOCUMENT && !(event == XmlPullParser.START_TAG && tag.equals(parser.getName())))
				event = parser.next();
			if (event == XmlPullParser.END_DOCUMENT)
				return map;
			for (int i = 0; i < parser.getAttributeCount(); i++)
				map.put(parser.getAttributeName(i), parser.getAttributeValue(i));
			StringBuilder text = new StringBuilder();
			// Comparing depths stops only at this element's own end tag, not at a child's end tag.
			int depth = parser.getDepth();
			event = parser.next();
			while (!(event == XmlPullParser.END_TAG && parser.getDepth() == depth)) {
				// With textkey "msg", <msg type="1"><a>x</a>hi</msg> gives {type=1, a=x, msg=hi}.
				// nextText consumes each child's end tag, and a child that has its own elements
				// throws.
				if (event == XmlPullParser.TEXT)
					text.append(parser.getText());
				else if (event == XmlPullParser.START_TAG)
					map.put(parser.getName(), parser.nextText());
				event = parser.next();
			}
			if (textkey != null)
				map.put(textkey, text.toString());
		} catch (Exception e) {
			XNLOG.e("Exception pullFromXMLToMapFU:", e.toString());
		}
		return map;
	}
}
