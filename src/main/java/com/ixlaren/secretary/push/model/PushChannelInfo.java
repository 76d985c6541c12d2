/*
 * Holds a push channel type and an optional token. The type is fixed at construction, the token
 * starts as null, and type 0 is used elsewhere to reset the stored channel.
 */
package com.ixlaren.secretary.push.model;

/**
 * <p/>
 * <pre>
 *         向服务端发送推送渠道ID时，渠道对应的type关系为：
 *         百度推送 = 2，华为推送 = 5，小米推送 = 6
 * </pre>
 */

public final class PushChannelInfo {
	private int type;
    private String token = null;
    public PushChannelInfo(int type) {
    	this.type = type;
    }
    
	public final int getType() {
		return type;
	}
	public final String getToken() {
		return token;
	}
	public final void setToken(String token) {
		this.token = token;
	}
}
