/*
 * Builds and updates visitor user records. createUser parses a JSON string into a ChatVisitUser
 * marked utype 1, clone copies fields, and mergeUser copies changed values from a freshly parsed
 * record into an existing one and returns whether anything changed. Parsing and merging read the
 * current user id and the picture directory from the GlobalParam singleton.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNLOG;

import org.json.JSONObject;

public class ChatVisitUser extends ChatBaseUser
{ 
	/**
	 * In mergeUser a negative level is ignored, but a 0 from an absent key overwrites the stored
	 * level.
	 */
	public int level = 0;//等级
	
	@Override
	public String toString()
	{
		String result = "";
		result += " uid:" + this.uid;
		result += " status:" + this.status;
		result += " uname:" + this.uname;
		result += " usericon:" + this.usericon;
		result += " usignature:" + this.usignature;
		result += " isenter:" + this.isenter;
		result += " level:" + this.level;
		result += " sex:"+ this.sex;
		result += " age:" + this.age;
		
		return result;
	}

	/**
	 * Returns null for null or blank input, or after logging any exception. Absent keys keep their
	 * defaults, and isself is set only when "userid" matches the current user id.
	 */
	public static ChatVisitUser createUser(String userinfostr)
	{
		try
		{
			if ((userinfostr == null) || (userinfostr.trim().length() == 0))
				return null; 
			
			XNLOG.e("createUser", "userinfostr=" + userinfostr);
			JSONObject userjson = new JSONObject(userinfostr);
			ChatVisitUser vuser = new ChatVisitUser();
			vuser.utype = 1;
			if (userjson.has("userid"))
			{
				vuser.uid = userjson.getString("userid"); 
				if (GlobalParam.getInstance()._uid.equals(vuser.uid))
					vuser.isself = true;
			}			
			// Unlike the customer-service parse, the name comes only from "username", with no
			// fallback.
			if (userjson.has("username"))
				vuser.uname = userjson.getString("username");	
			if (userjson.has("usericon"))
			{
				vuser.usericon = userjson.getString("usericon");
				// Same path rule as the customer-service record: the picture directory plus the
				// text after the last slash, or the whole string if there is no slash.
				vuser.usericonlocal = GlobalParam.getInstance().getXNSDKconfigs().get("xn_pic_dir") + vuser.usericon.substring(vuser.usericon.lastIndexOf("/") + 1);
			}
			if (userjson.has("signature"))
				vuser.usignature = userjson.getString("signature");	
			if (userjson.has("sex"))
				vuser.sex = userjson.getInt("sex");
			if (userjson.has("age"))
				vuser.age = userjson.getInt("age");
			if (userjson.has("status"))
				vuser.status = userjson.getInt("status");
			if (userjson.has("hasConnTchat"))
				vuser.isenter = userjson.getInt("hasConnTchat");
			if (userjson.has("level"))
				vuser.level = userjson.getInt("level");
			
			return vuser;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		}
		return null;
	}
	
	
	/**
	 * Unlike the customer-service copy, isenter and level are carried over. usericonlocal, isself
	 * and utype are left at the new object's defaults.
	 */
	public static ChatVisitUser clone(ChatVisitUser user)
	{
		try
		{
			if (user == null)
				return null;
					 
			ChatVisitUser  result = new ChatVisitUser();
			
			result.uid = user.uid;
			result.uname = user.uname;
			result.usericon = user.usericon;
			result.usignature = user.usignature;
			result.status = user.status;
			result.age = user.age;
			result.sex = user.sex;
			result.isenter = user.isenter;
			result.level = user.level;
			
			return result;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		}
		return null;
	}
	
	
	/**
	 * Returns false for a null side or a differing non-null uid. Strings are copied only when
	 * non-blank and different, sex only when it is 0 or 1, and age, isenter, status and level when
	 * non-negative. For example, a stored level of 2 and an incoming level of 3 give level 3 and a
	 * result of true.
	 */
	public static boolean mergeUser(ChatVisitUser user, ChatVisitUser tempuser)
	{
		try
		{
			 if ((user == null) || (tempuser == null))
				 return false;
			 
			 boolean bresult = false;
			 
			 if ((tempuser.uid != null) && (!tempuser.uid.equals(user.uid)))
				 return false;
			 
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
			 if ((tempuser.usignature != null) && (tempuser.usignature.trim().length() != 0) && (!tempuser.usignature.equals(user.usignature)))
			 {
				 user.usignature = tempuser.usignature;
				 bresult = true;
			 }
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
			 if ((user.level != tempuser.level) && (tempuser.level >= 0))
			 {
				 user.level = tempuser.level;
				 bresult = true;
			 }
			 
			 
			 return bresult;
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		} 
		
		return false;
	}
}
