/*
 * Plain holder for a text message and its font style: bold, italic, underline, color and size.
 */
package cn.xiaoneng.coreapi;

//文本消息体
public class TextMessageBody
{
	public  String textmsg; 
	public  boolean bold; 
	public  boolean italic; 
	public  boolean underline; 
	public  String  color; 
	public  int fontsize; 
}
