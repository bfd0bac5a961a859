/*
 * Fetches the XNSDKCore singleton on first call, caches it in a static field, and hands it out
 * through the IXNSDKCore interface.
 */
package cn.xiaoneng.coreapi;

import cn.xiaoneng.chatcore.IXNSDKCore;
import cn.xiaoneng.chatcore.XNSDKCore;

public class XNChatSDK 
{ 
	private static XNSDKCore xnsdkcore = null;
	
	public static IXNSDKCore getInstance()
	{
		if (xnsdkcore == null)
			xnsdkcore = XNSDKCore.getInstance();
		return xnsdkcore;
	}
}
