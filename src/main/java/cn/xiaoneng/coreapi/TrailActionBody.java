/*
 * One page visit or order that the app reports as the visitor's trail.
 */
package cn.xiaoneng.coreapi;

//用户轨迹
public class TrailActionBody
{
	public  String ttl;//页面标题
	public  String sellerid;
	public  String orderid;
	public  String orderprice;
	public  String ref;
	public  String ntalkerparam;
	public  String url;
	public  int isvip;
	public  int userlevel;
}
