/*
 * Represents one text chat message with its font style, sender details and an optional link card.
 * createFromNET turns network parameters into a message, then hands it to the MessageRouter. If
 * card display is on and the text holds exactly one link, that hand-off is deferred until an
 * asynchronous web-info request answers on the main thread. creatFromDB reads back the JSON that
 * createJson writes, so the two key sets must stay in step. toJSONString writes a narrower form
 * with only user, setting and style fields.
 */
package cn.xiaoneng.chatmsg;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.chatsession.MessageRouter;
import cn.xiaoneng.utils.XNHttpClient;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNRunnable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatTextMsg extends BaseMessage {
	
    public int fontsize;//文本大小
	public String color;//文本颜色
	public boolean italic;//是否斜体
	public boolean bold;//是否加粗
	public boolean underline;//是否有下滑线
	public String eurl;
	/**
	 * Default font size, applied in the constructor and again by createFromNET; creatFromDB may
	 * replace it with 0 when the stored JSON lacks "fontsize".
	 */
	private final static int FRONT_SIZE = 12;
	public String cardTitle;//标题
	public String description;//文字描述
	public String imageurl;//图片地址
	public boolean isCard;//是否是名片消息
	public String cUrl;//名片消息的链接
	public String foreContent;//带链接的字符串前部分显示的内容
	public String behindContent;//带链接字符串后部分的内容
	/**
	 * True only when the whole message text equals the single link found by createFromNET.
	 */
	public boolean onlyUrl;
	
	/**
	 * Starts every text message with type MSG_TYPE_TEXT, size 12, colour written as "0x000000" and
	 * all style flags off.
	 */
	public ChatTextMsg()
	{
		msgtype = MSG_TYPE_TEXT;
		
		fontsize = FRONT_SIZE;//默认12号大小
		color = "0x000000";//默认黑色
		italic = false;//默认不是斜体
		bold = false;//默认不是粗体
		underline = false;//默认没有下滑线
		eurl =null;
	}
	
	@Override
	public BaseMessage clone(BaseMessage msg)
	{
		try
		{
			if(msg == null) return null;			
			ChatTextMsg result = new ChatTextMsg();
			result.uid = msg.uid;
			result.uname = msg.uname;
			result.usignature = msg.usignature;
			result.sessionid = msg.sessionid;
			return result;
		}
		catch(Exception e)
		{
			 XNLOG.w(new String[]{"Exception ",e.toString()});
		}
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
    //功能：将字符串转换为消息对象
    //输入参数：接收的消息字符串
    //返回值：消息
	public static ChatTextMsg createFromNET(final String uid, JSONObject userinfojson, long msgtime, Map<String,String> paramsmap, final MessageRouter msgrouter)
	{
		try
		{
			final ChatTextMsg textmsg = new ChatTextMsg();
	        // A null or empty map ends the build before any field is read.
	        if(paramsmap == null || paramsmap.size() <= 0)
	        {
	        	XNLOG.w(new String[]{"createChatTextMessage Failed! paramsmap invalid"});
		        return null;
	        }

	        // A missing or non-numeric "type" throws here, and the outer catch turns that into a
	        // null result.
	        int type = Integer.valueOf(paramsmap.get("type"));	     
	        if(type != MSG_TYPE_TEXT)//非文本消息
	        {
	        	XNLOG.w(new String[]{"createChatTextMessage Failed! type invalid"});
		        return null;
	        }

	        textmsg.uid = uid;
			textmsg.msgtime = msgtime;
			textmsg.msgtype = type;
			textmsg.msgid = paramsmap.get("msgid");

	        if(paramsmap.containsKey("settingid"))
	        {
	        	textmsg.settingid = paramsmap.get("settingid");
	        }		
			textmsg.settingname = paramsmap.get("settingname");
			textmsg.sessionid = paramsmap.get("sessionid");
			// Decodes entities with &amp; last, so "&amp;lt;" becomes "&lt;" and not "<"; a
			// missing "msg" throws and yields null.
			textmsg.textmsg = paramsmap.get("msg").replace("&apos;","'").replace("&quot;","\"").replace("&lt;","<").replace("&gt;",">").replace("&amp;","&");   
			XNLOG.i(new String[]{"收到文本",textmsg.textmsg});
			textmsg.fontsize =FRONT_SIZE;
			textmsg.color = paramsmap.get("color");
			String strtemp = paramsmap.get("italic");
			// Only a case-insensitive "true" sets the flag; absent or any other value leaves it
			// false.
			if(strtemp != null && strtemp.toLowerCase().equals("true"))//默认不是斜体
				textmsg.italic = true;		
			else
				textmsg.italic = false;
			strtemp = paramsmap.get("bold");
			if(strtemp != null && strtemp.toLowerCase().equals("true"))//默认不是粗体
				textmsg.bold = true;		
			else
				textmsg.bold = false;
			strtemp = paramsmap.get("underline");
			if(strtemp != null && strtemp.toLowerCase().equals("true"))//默认没有下滑线
				textmsg.underline = true;		
			else
				textmsg.underline = false;			
			
			//检测当前消息属于哪个用户，默认显示的用户信息
			if(userinfojson != null)
			{			
				if(userinfojson.has("externalname"))
				{
					textmsg.uname = userinfojson.getString("externalname");//优先使用externalname
				}
				// Name falls back from externalname to nickname to username, and a blank value
				// counts as missing.
				if(textmsg.uname == null || textmsg.uname.trim().length() == 0)
				{
					if(userinfojson.has("nickname"))
						textmsg.uname = userinfojson.getString("nickname");
				}
				if(textmsg.uname == null || textmsg.uname.trim().length() == 0)
				{
					if(userinfojson.has("username"))
						textmsg.uname = userinfojson.getString("username");
				}
				if(userinfojson.has("signature"))
				{
					textmsg.usignature = userinfojson.getString("signature");
				}
				if(userinfojson.has("usericon"))
				{
					textmsg.uicon = userinfojson.getString("usericon");					
				}
			}
			String uiconlocalname = null;
			if(textmsg.uicon!=null && textmsg.uicon.trim().length() != 0)
				uiconlocalname = textmsg.uicon.substring(textmsg.uicon.lastIndexOf("/")+1);
			else			
				uiconlocalname = String.valueOf(System.currentTimeMillis())+"_kf_icon";
			textmsg.uiconlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir")+uiconlocalname;
			textmsg.isCard = false;
			// 对消息做名片解析
			if(GlobalParam.getInstance().isShowCard){
				List<String> mList = new ArrayList<String>();
				String regexp = "(((http|ftp|https|file)://)|((?<!((http|ftp|https|file)://))www\\.)).*?(?=(&nbsp;|\\s|\u3000|<br />|$|[<>]|[\u4e00-\u9fa5]))";
				Pattern p = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE );
				Matcher matcher = p.matcher(textmsg.textmsg);
				while(matcher.find()){
					String str = matcher.group();
					mList.add(str);
				}
				// Card handling runs only for exactly one link; zero or several links skip it and
				// the message is routed at once.
				if(mList.size()==1){
					final String url = mList.get(0);
					String substring = textmsg.textmsg.substring(0, textmsg.textmsg.indexOf(url));
					if(textmsg.textmsg.equals(url)){
						textmsg.onlyUrl = true;
					}else{
						textmsg.onlyUrl = false;
					}
					if(!TextUtils.isEmpty(substring)){// 字符串前部分带有其他字符串
						int length2 = substring.length() + url.length();
						textmsg.foreContent = textmsg.textmsg;
						textmsg.behindContent = textmsg.textmsg.substring(length2);
						if(TextUtils.isEmpty(textmsg.behindContent)){
							textmsg.behindContent = "";
						}
					}else{// 字符串前部分为链接
						int length = url.length();
						textmsg.foreContent = url;
						textmsg.behindContent = textmsg.textmsg.substring(length);
						if(TextUtils.isEmpty(textmsg.behindContent)){
							textmsg.behindContent = "";
						}
					}
					// Whichever branch ran, foreContent ends as the full text; only behindContent
					// differs between them.
					textmsg.foreContent = textmsg.textmsg;
					textmsg.cUrl = url;
					// Query for the link's web info, with the link URL-encoded as UTF-8 and the
					// session, machine, site and message ids attached.
					final String cardUrl = new StringBuilder(String.valueOf(msgrouter._chatsession._severUrl._queryurl)).append("?query=getwebinfo")
							.append("&sessionid=").append(textmsg.sessionid).append("&weburl=").append(URLEncoder.encode(url, "UTF-8")).append("&ctype=2")
							.append("&callbackname=&machineid=").append(GlobalParam.getInstance()._machineid)
							.append("&siteid=").append(GlobalParam.getInstance()._siteid)
							.append("&messageid=").append(textmsg.msgid)
							.append("&batch=0")
							.toString();
					XNLOG.i(new String[]{ "名片链接 请求url=" + cardUrl });
	                // Bound to the main looper, so the reply updates fields and routes the message
	                // on the UI thread after createFromNET has already returned.
	                final Handler  cardHandler = new Handler(Looper.getMainLooper()){
	                    @Override
	                    public void handleMessage(Message msg) {
	                        super.handleMessage(msg);
	                        switch(msg.what){
	                        // Code 10 fills the card fields, keeping the current cUrl when "url"
	                        // is absent; the message becomes a card if title, description or image
	                        // URL is non-empty.
	                        case 10:
	                        	try{
	                        		if(!TextUtils.isEmpty(msg.obj.toString())){
		                        		JSONObject jso= new JSONObject(msg.obj.toString());
		                        		XNLOG.i(new String[]{ "名片链接 返回字符串=" + jso.toString() });
		                                textmsg.cUrl = jso.optString("url", textmsg.cUrl);
		                                textmsg.cardTitle = jso.optString("title");
		                                textmsg.description = jso.optString("description");
		                                textmsg.imageurl = jso.optString("imageurl");
		                                if(!(TextUtils.isEmpty(textmsg.cardTitle) 
		                                		&& TextUtils.isEmpty(textmsg.description)
		                                		&& TextUtils.isEmpty(textmsg.imageurl))){
		                                	textmsg.isCard = true;
		                                }
	                        		}
	                        	}catch(JSONException e){
	                        		e.printStackTrace();
	                            }
	                        	break;
	                        // Code 20 only resets cUrl to the reply's "url", or to an empty string
	                        // when it is absent.
	                        case 20:
	                        	try{
									if(!TextUtils.isEmpty(msg.obj.toString())){
										JSONObject jso= new JSONObject(msg.obj.toString());
										textmsg.cUrl = jso.optString("url", "");
									}
	                        	}catch(JSONException e){
	                        		e.printStackTrace();
	                            }
	                        	break;
	                        }
	                        // Runs after the switch for every message code, including parse
	                        // failures, so the message is still routed without card data.
	                        msgrouter.receiveMessage(textmsg);
						}
	                };
	                XNHttpClient.getInstance().addTask(new XNRunnable(cardHandler),cardUrl,cardHandler);
	                // Returning here keeps the message from being routed twice; the handler alone
	                // delivers it.
	                return textmsg;
				}
			}
			msgrouter.receiveMessage(textmsg);
			return textmsg;
		}
		catch(Exception e)
		{
			XNLOG.w(new String[]{"Exception " + e.toString()});
			XNLOG.w(new String[]{"createChatTextMessage Failed! Exception"});
		}
	    return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
    //功能：将数据库记录转换为消息对象
    //返回值：消息
	public static ChatTextMsg creatFromDB(String msgid, String uid, String settingid, String sessionid, String msgjson, long msgtime)
	{
		try
		{
			ChatTextMsg chatTextMsg = new ChatTextMsg();
			chatTextMsg.msgid = msgid;
			chatTextMsg.msgtype = MSG_TYPE_TEXT;
			chatTextMsg.uid = uid;
			chatTextMsg.settingid = settingid;
			chatTextMsg.sessionid = sessionid;
			chatTextMsg.msgtime = msgtime;			
			try
			{
				JSONObject textmsgjson = new JSONObject(msgjson);
				chatTextMsg.sendstatus = textmsgjson.optInt("sendstatus");
				chatTextMsg.settingname = textmsgjson.optString("settingname");
				chatTextMsg.settingicon = textmsgjson.optString("settingicon");
				chatTextMsg.textmsg = textmsgjson.optString("textmsg");   
				XNLOG.i(new String[]{"收到文本,chatTextMsg.textmsg=",chatTextMsg.textmsg});
				// optInt and optBoolean give 0 and false for absent keys, so old records lose the
				// size-12 default.
				chatTextMsg.fontsize = textmsgjson.optInt("fontsize");
				chatTextMsg.color = textmsgjson.optString("color");
				chatTextMsg.italic = textmsgjson.optBoolean("italic");
				chatTextMsg.bold = textmsgjson.optBoolean("bold");
				chatTextMsg.underline = textmsgjson.optBoolean("underline");			
				chatTextMsg.uname = textmsgjson.optString("uname");
				chatTextMsg.uicon = textmsgjson.optString("uicon");
				chatTextMsg.uiconlocal = textmsgjson.optString("uiconlocal");
				chatTextMsg.usignature = textmsgjson.optString("usignature");
				chatTextMsg.isCard = textmsgjson.optBoolean("isCard");
				chatTextMsg.cUrl = textmsgjson.optString("cUrl");
				chatTextMsg.cardTitle = textmsgjson.optString("cardTitle");
				chatTextMsg.description = textmsgjson.optString("description");
				chatTextMsg.imageurl = textmsgjson.optString("imageurl");
				chatTextMsg.foreContent = textmsgjson.optString("foreContent");//要显示的链接内容
				chatTextMsg.behindContent = textmsgjson.optString("behindContent","");//带链接字符串后部分的内容
				chatTextMsg.onlyUrl = textmsgjson.optBoolean("onlyUrl");//表示整个内容都是链接
			}
			catch(Exception e)
			{
				XNLOG.w(new String[]{"Exception " + e.toString()});
			}		
			return chatTextMsg;
		}
		catch(Exception e)
		{
			XNLOG.w(new String[]{"Exception " + e.toString()});
		}
		return null;
	}
	
	/**
	 * Full persisted form, including send status and all card and link-split fields, read back by
	 * creatFromDB; returns null if building fails.
	 */
	public String createJson(){
		try
		{
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("sendstatus", sendstatus);
			textmsgjson.put("msgtype", msgtype);
			textmsgjson.put("uid", uid);
			textmsgjson.put("uname",uname);
			textmsgjson.put("usignature",usignature);
			textmsgjson.put("uicon",uicon);
			textmsgjson.put("uiconlocal",uiconlocal);
			textmsgjson.put("sessionid",sessionid);
			textmsgjson.put("settingid",settingid);
			textmsgjson.put("settingname",settingname);
			textmsgjson.put("settingicon", settingicon);
			textmsgjson.put("textmsg", textmsg);
			textmsgjson.put("fontsize", fontsize);
			textmsgjson.put("color", color);
			textmsgjson.put("italic", italic);
			textmsgjson.put("bold", bold);
			textmsgjson.put("underline", underline);			
			textmsgjson.put("isCard", isCard);
			textmsgjson.put("cUrl", cUrl);
			textmsgjson.put("cardTitle", cardTitle);
			textmsgjson.put("description", description);
			textmsgjson.put("imageurl", imageurl);
			textmsgjson.put("foreContent", foreContent);
			textmsgjson.put("behindContent", behindContent);
			textmsgjson.put("onlyUrl", onlyUrl);
			return textmsgjson.toString();
		}
		catch(Exception e)
		{
			XNLOG.w(new String[]{"Exception " + e.toString()});
		}
		return null;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////
    //功能：将消息转换为字符串
    //返回值：消息字符串
	@Override
	public String toJSONString(final BaseMessage msg) {
		// Writes user, setting, text and style fields only, no card data; msg must be a
		// ChatTextMsg or the cast throws and null is returned.
		try
		{
			JSONObject textmsgjson = new JSONObject();
			textmsgjson.put("uid", msg.uid);
			textmsgjson.put("uname", msg.uname);
			textmsgjson.put("usignature", msg.usignature);
			textmsgjson.put("uicon", msg.uicon);
			textmsgjson.put("sessionid", msg.sessionid);
			textmsgjson.put("settingid", msg.settingid);
			textmsgjson.put("settingname", msg.settingname);
			textmsgjson.put("settingicon", msg.settingicon);
			textmsgjson.put("msgtype", msg.msgtype);
			textmsgjson.put("textmsg", msg.textmsg);
			textmsgjson.put("fontsize", ((ChatTextMsg)msg).fontsize);
			textmsgjson.put("color", ((ChatTextMsg)msg).color);
			textmsgjson.put("italic", ((ChatTextMsg)msg).italic);
			textmsgjson.put("bold", ((ChatTextMsg)msg).bold);
			textmsgjson.put("underline", ((ChatTextMsg)msg).underline);
			return textmsgjson.toString();
		}
		catch(Exception e)
		{
			XNLOG.w(new String[]{"Exception " + e.toString()});
		}
		return null;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
    //功能：将字符串转换为消息对象
    //输入参数：字符串
    //返回值：消息
	@Override
	public BaseMessage createByJSONString(String jsonstr) {
		return null;
	}

}
