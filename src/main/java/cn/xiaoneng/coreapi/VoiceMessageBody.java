/*
 * Holds the local path and the length of a voice clip.
 */
package cn.xiaoneng.coreapi;

//语音消息体
public class VoiceMessageBody
{
	public  String voicelocal;//本地路径
	public  int voicelength;//时长(秒)
}
