/*
 * The fields a visitor fills in when leaving a message.
 */
package cn.xiaoneng.coreapi;

//留言消息体
public class LeaveMessageBody
{
	public  String leavename;
	public  String phonenumber;
	public  String email;
	public  String leavetext;
	public  String parentpagetitle;
	public  String parentpageurl;
}
