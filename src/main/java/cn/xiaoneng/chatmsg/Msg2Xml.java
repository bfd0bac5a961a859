/*
 * Builds the XML bodies of outgoing chat messages by concatenating attributes and content into one
 * msg element. Its type attribute selects the kind: 1 text, 2 image, 4 file, 6 voice, and 5 for
 * system messages, whose inner msgtype element picks the subtype. TChatCommandString.getMsgXml
 * picks the builder for each message, and escape encodes the user-typed file names and the
 * evaluation proposal before they enter the XML.
 */
package cn.xiaoneng.chatmsg;

import cn.xiaoneng.utils.XNCoreUtils;

import org.json.JSONObject;

//消息数据转成xml
public class Msg2Xml {

	public static Msg2Xml xnMsg2Xml = null;

	/**
	 * Creates the shared instance on the first call and returns that same instance afterwards; the
	 * builders keep no state, so every instance gives the same output.
	 */
	public static Msg2Xml getInstance() {
		if (xnMsg2Xml == null) {
			xnMsg2Xml = new Msg2Xml();
		}
		return xnMsg2Xml;
	}

	public String setTextMsg(String msgid, String text, int fontsize,
			String color, boolean italic, boolean bold, boolean underline) {
		return "<msg type=\"1\" msgid=\"" + msgid + "\" fontsize=\""
				+ fontsize + "\" color=\"" + color + "\" italic=\"" + italic
				+ "\" bold=\"" + bold + "\" underline=\"" + underline + "\">"
				+ text + "</msg>";
	}

	public String setImageMsg(String msgid, String url, String sourceurl,
			int emotion, String oldfile, String size, String extension) {
		return "<msg type=\"2\" msgid=\"" + msgid + "\" url=\"" + url
				+ "\" emotion=\"" + emotion + "\" oldfile=\"" + escape(oldfile)
				+ "\" size=\"" + size + "\" extension=\"" + extension
				+ "\" sourceurl=\"" + sourceurl + "\">图片消息</msg>";
	}

	public String setVoiceMsg(String msgid, String url, String sourceurl,
			String size, int length) {
		return "<msg type=\"6\" url=\"" + url + "\" size=\"" + size
				+ "\" length=\"" + length + "\" sourceurl=\"" + sourceurl
				+ "\" msgid=\"" + msgid + "\">语音消息</msg>";
	}

	// 会话发起咨询类型消息
	public String setConsultTypeMsg(String msgid, String consultType) {
		// The content element holds a JSON object with a one-entry consulttypes array and an empty
		// remarks string; for example, consultType "A" gives {"consulttypes":["A"],"remarks":""}.
		return "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>4</msgtype><content>{\"consulttypes\":[\""
				+ consultType + "\"]" + "," + "\"remarks\"" + ":" + "\"\"" + "}"
				+ "</content></msg>";
	}

	// 会话发起商品链接类型消息
	public String setProductMsg(String msgid, String productInfoURL) {
		return "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>5</msgtype><productInfoURL>" + productInfoURL
				+ "</productInfoURL></msg>";
	}

	// 会话发起起始咨询页
	// userlevel 是指：标示用户vip类型。
	// sences：是指：可以是空的 ""。
	public String setConsultOrLeaveMsgStartPage(String msgid,
			String parentpagetitle, String parentpageurl, int userlevel,
			String sences) {
		return "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>2</msgtype><parentpagetitle>" + parentpagetitle
				+ "</parentpagetitle><parentpageurl>" + parentpageurl
				+ "</parentpageurl><userlevel>" + userlevel
				+ "</userlevel><sences>" + sences + "</sences></msg>";
	}

	// 会话发起ERP消息
	public String setERPMsg(String msgid, String erp) {
		// The erp text is followed by "|lang=zh-CN" inside the param element.
		return "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>7</msgtype><param>" + erp + "|lang=zh-CN</param>"
				+ "</msg>";
	}

	public String setFileMsg(String msgid, String url, String filename,
			String size, String extension) {
		// The file name is escaped twice over: once for the oldfile attribute and once as the
		// element text.
		return "<msg type=\"4\" msgid=\"" + msgid + "\" url=\"" + url
			  + "\" oldfile=\"" + escape(filename) + "\" size=\"" + size + "\" extension=\""
			  + extension + "\">" + escape(filename) + "</msg>";
	}

	public String setEvaluate(String msgid, int score, int solvestatus,
			String proposal) {
		// The score and solvestatus values are each written twice, as a number and as the text
		// XNCoreUtils maps them to.
		String scoreresult = XNCoreUtils.getScoreText(score);
		String solveresult = XNCoreUtils.getSolveText(solvestatus);
		// The proposal is first made into a quoted JSON string and then XML-escaped; for example,
		// a"b becomes "a\"b" and then &quot;a\&quot;b&quot;. A null proposal becomes the text null
		// through String.valueOf.
		return "<msg type=\"5\" msgid=\"" + msgid
				+ "\"><msgtype>3</msgtype>"
				+ "<evaluate>[{\"name\":\"evaluation\",\"title\":\"感谢您的支持，"
				+ "请对我的服务进行评价\",\"value\":{\"value\":\"" + score + "\",\"text\":\""
				+ scoreresult + "\"}}," + "{\"name\":\"problem\",\"title\":"
				+ "\"是否解决问题\",\"value\":{\"value\":\"" + solvestatus 
				+ "\",\"text\":\"" + solveresult + "\"}},"
				+ "{\"name\":\"proposal\",\"title\":\"建议\"," 
				+ "\"value\":"
				+ escape(JSONObject.quote(String.valueOf(proposal))) + "}]"
				+ "</evaluate></msg>";
	}

	// 用户输入的文字(文件名、建议)放入xml前转义
	private static String escape(String text) {
		// "&" is replaced first so that the entities added by the later replacements are not
		// encoded a second time; for example, <a&b> becomes &lt;a&amp;b&gt;. A null text yields
		// "null".
		return String.valueOf(text).replace("&", "&amp;").replace("<", "&lt;")
				.replace(">", "&gt;").replace("\"", "&quot;");
	}
}
