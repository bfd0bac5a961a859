/*
 * Holds the local path of a file to send.
 */
package cn.xiaoneng.coreapi;

//文件消息体
public class FileMessageBody
{
	public  String filelocal;//本地路径
}
