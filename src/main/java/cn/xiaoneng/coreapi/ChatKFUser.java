/*
 * Builds and updates customer-service user records for the chat core. createUser parses a JSON
 * string into a new ChatKFUser, clone makes a field copy, and mergeUser folds a freshly parsed
 * copy into an existing record and reports whether anything changed. The status constants are
 * compared with the status field, and only a busy status fills in the queue position. Parsing and
 * merging read the current user id and the picture directory from the GlobalParam singleton, so it
 * must be set up before these are called.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import org.json.JSONObject;

public class ChatKFUser extends ChatBaseUser
{
	public static final int KEFU_STATUS_OFFLINE = 0;//离线
	public static final int KEFU_STATUS_ONLINE = 1;//在线
	public static final int KEFU_STATUS_INVISIBLE = 2;//隐身 
	public static final int KEFU_STATUS_BUSY = 3;//忙碌
	public static final int KEFU_STATUS_LEAVE = 4;//离开
	public static final int KEFU_STATUS_UNKNOWN = 5;//未知
	
	public  String nickname = null;//昵称
	public  String externalname = null;//对外名称
	public  String sessionid = null;//会话ID
	/**
	 * Stays -1 unless the parsed status is busy. mergeUser treats any negative value as "no queue
	 * number" and keeps the existing one.
	 */
	public  int queuingmnum = -1;//当前排队位置
	
	@Override
	public String toString()
	{
		String result = "";
		result += " uid:" + this.uid;
		result += " status:" + this.status;
		result += " uname:" + this.uname;
		result += " usericon:" + this.usericon;
		result += " externalname:" + this.externalname;
		result += " usignature:" + this.usignature;
		result += " isenter:" + this.isenter;
		result += " sex:"+ this.sex;
		result += " age:" + this.age;
		
		return result;
	}
	
	/**
	 * Returns null for a null or blank string, and for any exception such as malformed JSON or a
	 * field of the wrong type, after logging it. Absent keys leave the defaults in place, so a
	 * missing "sex" yields 0.
	 */
	public static ChatKFUser createUser(String userinfostr)
	{
		try
		{
			if ((userinfostr == null) || (userinfostr.trim().length() == 0))
				return null; 
			
			JSONObject userjson = new JSONObject(userinfostr);
			ChatKFUser kfuser = new ChatKFUser();
			kfuser.utype = 0;
			if (userjson.has("userid"))
			{
				kfuser.uid = userjson.getString("userid"); 
				if (GlobalParam.getInstance()._uid.equals(kfuser.uid))
					kfuser.isself = true;
			}		
			if (userjson.has("externalname"))
				kfuser.uname = userjson.getString("externalname");	
			// The display name falls back in the order externalname, nickname, username, each used
			// only if the earlier one left uname null or blank. The nickname and externalname
			// fields themselves are not filled here.
			if ((kfuser.uname == null) || (kfuser.uname.trim().length() == 0))
			{
				if (userjson.has("nickname"))
					kfuser.uname = userjson.getString("nickname");	
			}
			if ((kfuser.uname == null) || (kfuser.uname.trim().length() == 0))
			{
				if (userjson.has("username"))
					kfuser.uname = userjson.getString("username");	
			}
			if (userjson.has("usericon"))
			{
				kfuser.usericon = userjson.getString("usericon");
				// The local path is the configured picture directory plus the text after the last
				// slash, so "a/b/face.png" gives dir + "face.png". With no slash, lastIndexOf is
				// -1, so the whole string is appended.
				kfuser.usericonlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + kfuser.usericon.substring(kfuser.usericon.lastIndexOf("/") + 1);
			}
			if (userjson.has("signature"))
				kfuser.usignature = userjson.getString("signature");	
			if (userjson.has("sex"))
				kfuser.sex = userjson.getInt("sex");
			if (userjson.has("age"))
				kfuser.age = userjson.getInt("age");
			if (userjson.has("status"))
				kfuser.status = userjson.getInt("status");
			if (userjson.has("hasConnTchat"))
				kfuser.isenter = userjson.getInt("hasConnTchat");
			// optInt gives 0 when "num" is missing, so a busy user without it gets position 1, and
			// a "num" of 4 gives 5.
			if (kfuser.status == KEFU_STATUS_BUSY)
				kfuser.queuingmnum = userjson.optInt("num") + 1;
			
			return kfuser;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		}
		
		return null;
	}
	
	
	/**
	 * Fields that are not copied, including isenter, isself, usericonlocal and utype, keep a new
	 * object's defaults, so the copy has utype 1 and isenter 0 whatever the source held.
	 */
	public static ChatKFUser clone(ChatKFUser user)
	{
		try
		{
			if (user == null)
				return null;
					 
			ChatKFUser  result = new ChatKFUser();
			
			result.uid = user.uid;
			result.uname = user.uname;
			result.usericon = user.usericon;
			result.usignature = user.usignature;
			result.status = user.status;
			result.age = user.age;
			result.sex = user.sex;
			result.nickname = user.nickname;
			result.externalname = user.externalname;
			result.sessionid = user.sessionid;
			result.queuingmnum = user.queuingmnum;
			
			return result;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		} 
		return null;
	} 
	
	/**
	 * The merge is refused (false) when either side is null or when tempuser carries a different
	 * non-null uid. A null uid in tempuser skips the identity check.
	 */
	public static boolean mergeUser(ChatKFUser user, ChatKFUser tempuser)
	{
		try
		{
			 if ((user == null) || (tempuser == null))
				 return false;
			 
			 boolean bresult = false;
			 
			 if ((tempuser.uid != null) && (!tempuser.uid.equals(user.uid)))
				 return false;
			 
			 // Strings are copied only when non-blank and different, so an empty incoming name
			 // never wipes the stored one.
			 if ((tempuser.uname != null) && (tempuser.uname.trim().length() != 0) && (!tempuser.uname.equals(user.uname)))
			 {
				 user.uname = tempuser.uname;
				 bresult = true;
			 }
			 if ((tempuser.usericon != null) && (tempuser.usericon.trim().length() != 0) && (!tempuser.usericon.equals(user.usericon)))
			 {
				 user.usericon = tempuser.usericon;
				 user.usericonlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + user.usericon.substring(user.usericon.lastIndexOf("/") + 1);
				 bresult = true;
			 }
			 if ((tempuser.nickname != null) && (tempuser.nickname.trim().length() != 0) && (!tempuser.nickname.equals(user.nickname)))
			 {
				 user.nickname = tempuser.nickname;
				 bresult = true;
			 }
			 if ((tempuser.externalname != null) && (tempuser.externalname.trim().length() != 0) && (!tempuser.externalname.equals(user.externalname)))
			 {
				 user.externalname = tempuser.externalname;
				 bresult = true;
			 }
			 if ((tempuser.usignature != null) && (tempuser.usignature.trim().length() != 0) && (!tempuser.usignature.equals(user.usignature)))
			 {
				 user.usignature = tempuser.usignature;
				 bresult = true;
			 }
			 // Numbers use range checks instead: sex is taken only if it is 0 or 1, the others if
			 // non-negative. Parsed defaults are 0, so a tempuser whose JSON lacked "status" still
			 // turns a stored status of 1 into 0 and returns true.
			 if ((user.sex != tempuser.sex) && (tempuser.sex >= 0) && (tempuser.sex <=1))
			 {
				 user.sex = tempuser.sex;
				 bresult = true;
			 }
			 if ((user.age != tempuser.age) && (tempuser.age >= 0))
			 {
				 user.age = tempuser.age;
				 bresult = true;
			 }
			 if ((user.isenter != tempuser.isenter) && (tempuser.isenter >= 0))
			 {
				 user.isenter = tempuser.isenter;
				 bresult = true;
			 }
			 if ((user.status != tempuser.status) && (tempuser.status >= 0))
			 {
				 user.status = tempuser.status;
				 bresult = true;
			 }
			 if ((user.queuingmnum != tempuser.queuingmnum) && (tempuser.queuingmnum >= 0))
			 {
				 user.queuingmnum = tempuser.queuingmnum;
				 bresult = true;
			 }
			 
			 
			 // True when at least one field was overwritten; bresult stays false when every check
			 // above fails.
			 return bresult;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		} 
		
		return false;
	}
}
