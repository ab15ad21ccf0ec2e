/*
 * Carries one queued message of the aoi_msg table between callers and AoiDataMsgDao, with string
 * identifiers, a raw byte payload and two push fields. AoiDataMsgDao.toContentValues writes every
 * field except rowId, and cursorToMsg fills the same fields back by column name.
 */
package com.cmcc.aoe.db;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Arrays;

public class AoiDataMsg implements BaseColumns,Serializable{
	private String rowId;
	private String appId;
	private String type;
	/**
	 * Stored as a blob in the cont column; the getter and setter hand over the same array without
	 * copying it.
	 */
	private byte[] content;
	private String msgId;
	private String taskId;
	private String msgSeq;
//	推送必需数据
	private String pushType;
	private String pushProperty;
	
	public String getPushType() {
		return pushType;
	}
	public void setPushType(String pushType) {
		this.pushType = pushType;
	}
	public String getPushProperty() {
		return pushProperty;
	}
	public void setPushProperty(String pushProperty) {
		this.pushProperty = pushProperty;
	}
	public String getRowId() {
		return rowId;
	}
	public String getAppId() {
		return appId;
	}
	public void setAppId(String appId) {
		this.appId = appId;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public byte[] getContent() {
		return content;
	}
	public void setContent(byte[] content) {
		this.content = content;
	}
	public String getMsgId() {
		return msgId;
	}
	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}
	public String getMsgSeq() {
		return msgSeq;
	}
	public void setMsgSeq(String msgSeq) {
		this.msgSeq = msgSeq;
	}
	
	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}
	
	@Override
	public String toString() {
		// Prints the whole payload byte by byte through Arrays.toString, so the text grows with
		// the content; the push fields are left out.
		return "AoiDataMsg [appid=" + appId + ", type=" + type
				+ ", cont=" + Arrays.toString(content) + ", msgid=" + msgId
				+ ", taskid=" + taskId + ", msg_seq=" + msgSeq+"]";
	}
	
	/**
	 * Omits content and msgSeq but adds pushType, so its length does not grow with the payload.
	 */
	public String toShortString(){
		return "AoiDataMsg [appid=" + appId + ", type=" + type 
				+ ", msgid=" + msgId
				+ ", taskid=" + taskId + ", pushtype="+pushType+"]";
	}
	public String getTaskId() {
		return taskId;
	}
	
}
