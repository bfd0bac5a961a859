/*
 * Holds local paths of a picture and its thumbnail, plus an emotion flag.
 */
package cn.xiaoneng.coreapi;

//图片消息体
public class PictureMessageBody
{
	public  String picturelocal;//原图本地路径
	public  String picturethumblocal;//缩略图本地路径
	public  int isemotion;//是否是表情
}
