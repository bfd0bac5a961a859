/*
 * Holds the SDK's outward version string as a compile-time constant.
 */
package cn.xiaoneng.chatcore;

/**
 * SDK 对外版本号
 */
public class XNSDKVersion {
	public final static String XNSDK_VERSION= "2.1";

}
