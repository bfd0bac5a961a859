/*
 * Defines the fields every chat message shares, the numeric codes for message types and send
 * states, and a static reader that pulls the type code out of a message JSON string. Subclasses
 * supply copying and JSON conversion through three abstract methods; two of them take the message
 * to work on as a parameter instead of acting on this.
 */
package cn.xiaoneng.chatmsg;

import org.json.JSONObject;

public abstract class BaseMessage {
	// 常量
	/**
	 * 发送状态:0待发送，1发送中，2发送成功，3发送失败
	 */
	static final public int SS_TOSEND = 0;
	static final public int SS_SENDING = 1;
	static final public int SS_SENDSUCCESS = 2;
	static final public int SS_SENDFAILED = 3;
	/**
	 * Shares the value 2 with SS_SENDSUCCESS, so a sendstatus of 2 cannot tell a received message
	 * from a successfully sent one.
	 */
	static final public int SS_RECEIVESUCCESS = 2;

	static final public int MSG_TYPE_UNKNOWN = 0;
	static final public int MSG_TYPE_TEXT = 1;
	static final public int MSG_TYPE_PICTURE = 2;
	/**
	 * Type codes are not in order of declaration: voice is 6 while file is 4, and no type constant
	 * uses 3.
	 */
	static final public int MSG_TYPE_VOICE = 6;
	static final public int MSG_TYPE_FILE = 4;
	static final public int MSG_TYPE_SYSTEM = 5;
	static final public int MSG_TYPE_HISTORYOVER = 0x00020A;

	static final public int MSG_TYPE_QUEUE = 0x0294;
	static final public int MSG_TYPE_OFFLINE = 0x0295;
	
	static final public int MSG_TYPE_ROBERTTOKEFU = 0x0296;
	
	static final public int MSG_TYPE_SWIFTSUCCESS = 0x0297;	//快捷入口
	
	static final public int MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RESPONSE = 0x01FF;
	
	static final public int MSG_TYPE_SYSTEM_REQUSET_EVALUATE = 0x33;
	static final public int MSG_TYPE_SYSTEM_REQUSET_EVALUATE_RECEIVE = 0x0205;
	static final public int MSG_TYPE_SYSTEM_EVALUATE = 0x35;
	static final public int MSG_TYPE_SYSTEM_CONSULT_OR_LEAVEMSG_STARTPAGE = 0x3a;	//跳转咨询页或者留言界面
	static final public int MSG_TYPE_SYSTEM_PRODUCTINFO = 0x37;
	static final public int MSG_TYPE_SYSTEM_ERP= 0x39;
	static final public int MSG_TYPE_SYSTEM_PRODUCTINFO_RECEIVE = 0x3B;
	static final public int MSG_TYPE_SYSTEM_INVITE_OTHER = 0x34;
	static final public int MSG_TYPE_SYSTEM_INVITE_OTHER_RESPONSE = 0x3E;
	
	/**
	 * 不感知邀请功能
	 */
	static final public int MSG_TYPE_SYSTEM_OTHER_INVITATION = 0x36;	//收到客服邀请消息
	static final public int MSG_TYPE_SYSTEM_OTHER_INVITATION_RESPONSE = 0x38;	//同意 or 拒绝系统邀请
	
	
	static final public int MSG_TYPE_SYSTEM_USERMANAGE = 0x0201;	//用户管理相关消息

	
	static final public int MSG_SUBTYPE_SYSTEM_EVALUATE = 3;

	/**
	 * Returns msgtype from the JSON, or MSG_TYPE_UNKNOWN (0) for null or blank input, unparsable
	 * JSON, or a missing or non-numeric msgtype; e.g. {"msgtype":4} gives 4 and "  " gives 0.
	 */
	static public int getMsgTypeFromJson(String msgjsonstr) {
		try {
			if (msgjsonstr != null && msgjsonstr.trim().length() != 0) {
				JSONObject msgjson = new JSONObject(msgjsonstr);
				return msgjson.getInt("msgtype");
			} else {
				return MSG_TYPE_UNKNOWN;
			}
		} catch (Exception e) {
			return MSG_TYPE_UNKNOWN;
		}
	}

	// 成员变量
	public int msgtype = MSG_TYPE_UNKNOWN;
	public int msgsubtype = 0;
	public String msgid = null;// 消息id
	public long msgtime = 0;// 毫秒
	public String uid = null;// 用户id;
	public String uname = null;// 用户名
	public String uicon = null;// 头像
	public String uiconlocal = null;// 头像
	public String usignature = null;// 用户描述
	public String textmsg = null;// 当前消息的文字内容
	public String sessionid = null;// 会话id
	public String settingid = null;// 商品id
	public String settingname = null;// 商品名称
	public String settingicon = null;// 商品图标
	// 扩展部分
	public boolean isSelfMsg;//是否为自己发送的消息
	public boolean isHistoryMsg;//that in db or just now send;
	public boolean isHasRead;//is has read ,用于MediaPlayer
	public boolean isReSend ; //用户标识重发
	public boolean isonlyone ;
	public boolean isnottosend = false;
	
	//时间戳相关
	public int sendstatus; //发送状态
	public int sendcount;	//发送次数
	public long lastsendtime; //最后一次发送时间

	/**
	 * Implementations read the source from the parameter, not from this.
	 */
	abstract public BaseMessage clone(BaseMessage basemsg);

	abstract public String toJSONString(BaseMessage basemsg);

	abstract public BaseMessage createByJSONString(String jsonstr);

}
