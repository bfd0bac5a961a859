/*
 * Holds the fields of a system message, such as rating, proposal, goods, page and invitation data.
 * It also builds the product-info request URL from the stored server setting and the GlobalParam
 * site and user ids.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.GlobalParam;
import cn.xiaoneng.utils.XNCoreUtils;
import cn.xiaoneng.utils.XNLOG;
import cn.xiaoneng.utils.XNSPHelper;

//系统关键词消息体
public class SystemMessageBody
{
	public  int msgsubtype = 0;//系统消息子类型
	public  int score= 0;//评分
	public  String proposal = null;//建议
	public  String goodsid = null;//商品ID
	public  int solvestatus = 0;//是否解决
	public  int goodShowType = 0;//商品展示类型
	public  String goodsshowurl = null;//商品URL
	public  String parentpagetitle;//产品标题
	public  String parentpageurl;//产品URL
	public  String erp;
	public String sences = null;
	public  int invitation_action = 0;//邀请动作
	public  int invitation_type = 0;//邀请类型
	public  String invitation_srcUid;//邀请发起者
	public  int usermanagerAction;
	public  String itemparam;//商品参数
	public  boolean isonlyone= false;
	public  boolean isnottosend= false;
	public String itemProductURL;
	
	/**
	 * Returns null when settingid is blank or any exception occurs. A blank itemparam becomes
	 * empty, and goodsid is inserted as is, so a null goodsid becomes the text "null".
	 */
	public static String createProductURLByID(String settingid, String goodsid,String itemparam)
	{
		try
		{ 
			XNLOG.w("createProductURLByID", "settingid=" + settingid + ",goodsid=" + goodsid);
			if ((settingid == null) || (settingid.trim().length() == 0))
				return null; 
			if ((itemparam == null) || (itemparam.trim().length() == 0))
				itemparam = "";
	 
			XNSPHelper sp = new XNSPHelper(GlobalParam.getInstance()._appContext, GlobalParam.getInstance().getXNSDKconfigs().get("xn_spname"));
			// The server prefix comes from the shared preferences named by the "xn_spname" config.
			// If it is unset, it is empty and the result starts with "/goodsinfo/api.php".
			String manageserver = sp.getValue("manageserver", "");
			
			return manageserver +  "/goodsinfo/api.php?siteid=" + GlobalParam.getInstance()._siteid + 
					"&itemid=" + goodsid+"&itemparam="+itemparam + "&sellerid=" + XNCoreUtils.getSiteidFromSettingid(settingid) + "&user_id=" + GlobalParam.getInstance()._uid + "&type=json";
		}
		catch (Exception ex)
		{
			XNLOG.w("Exception ", ex.toString());
		}
		
		return null;
	}
	
}
