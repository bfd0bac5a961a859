package cn.xiaoneng.utils;

//转接数据
public class TransferActionData {
	public String srcId;//发起转接的客服
	public String transferUserId;//转接目标
	public String sessionid;//会话ID
}
