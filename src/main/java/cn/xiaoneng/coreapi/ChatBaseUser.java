package cn.xiaoneng.coreapi;

/**
 * Common profile fields for chat users. Agents built from JSON get utype 0 and visitors get 1.
 */
public abstract class ChatBaseUser 
{
	 public  int utype = 1;//用户类型，访客、客服等
	 public  String uid = null;//用户原始的ID
	 public  String uname = null;//用户名称
	 public  String usericon = null;//用户头像
	 public  String usericonlocal = null;//用户头像本地路径
	 public  String usignature = null;//用户签名
	 public  boolean isself = false;//是否为当前用户自己
	 
	 public  int status = 0;//状态
	 public  int age = 0;//年龄
	 public  int sex = 0;//性别
	 public  int isenter = 0;//是否已连接客服
}
