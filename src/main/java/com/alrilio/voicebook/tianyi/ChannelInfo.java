/*
 * Plain holder for one channel's id, name, type and status, read and written only through getters
 * and setters. It has no logic of its own, and its fields stay 0 or null until set.
 */
package com.alrilio.voicebook.tianyi;

public class ChannelInfo {
    private int channel_id;
    private String channel_name;
    private int channel_type;
    private int status;
    
	public int getChannel_id() {
		return channel_id;
	}
	public String getChannel_name() {
		return channel_name;
	}
	public int getChannel_type() {
		return channel_type;
	}
	public int getStatus() {
		return status;
	}
	public void setChannel_id(int channel_id) {
		this.channel_id = channel_id;
	}
	public void setChannel_name(String channel_name) {
		this.channel_name = channel_name;
	}
	public void setChannel_type(int channel_type) {
		this.channel_type = channel_type;
	}
	public void setStatus(int status) {
		this.status = status;
	}
}
