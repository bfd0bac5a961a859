/*
 * Carries a visitor's start-up data for a chat: goods parameters, ERP and match strings, the start
 * page title and URL, and the avatar URL and local folder.
 */
package cn.xiaoneng.coreapi;

//访客初始化数据
public class ChatParamsBody
{
	public  ItemParamsBody itemparams = new ItemParamsBody();//商品属性
	public  String erpParam = "";
	public  String matchstr = "";
	public  String startPageTitle = ""; //访客当前页面标题
	public  String startPageUrl = ""; //访客当前页面URL
	public  String headurl = ""; //头像URL
	public  String headlocaldir = ""; //头像保存地址
	public  int clickurltoshow_type = 1;
}
