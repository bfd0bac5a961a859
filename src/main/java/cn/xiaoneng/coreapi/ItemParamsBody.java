/*
 * Goods details and display options that the app supplies for the chat.
 */
package cn.xiaoneng.coreapi;

//商品属性
public class ItemParamsBody
{
	public  int appgoodsinfo_type;
	public  int clientgoodsinfo_type;
	public  int clicktoshow_type;
	public  String goods_id;
	public  String goods_name;
	public  String goods_price;
	public  String goods_image;
	public  String goods_url;
	public  String goods_showurl;
}
