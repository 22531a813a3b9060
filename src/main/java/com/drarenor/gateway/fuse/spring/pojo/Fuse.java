package com.drarenor.gateway.fuse.spring.pojo;

/**
 * fuse.yml 中一個 key 的設定: inbound (限流) 與 outbound (熔斷), 未設定者為 null
 */
public class Fuse {
	/**
	 * Either part may be null when fuse.yml leaves it out, so check before reading its fields.
	 */
	private Inbound inbound;
	private Outbound outbound;

	public Inbound getInbound() {
		return inbound;
	}

	public void setInbound(Inbound inbound) {
		this.inbound = inbound;
	}

	public Outbound getOutbound() {
		return outbound;
	}

	public void setOutbound(Outbound outbound) {
		this.outbound = outbound;
	}
}
