/*
 * Resolves the inbound and outbound fuse settings for one annotated method by merging the
 * annotation's attributes with the entries loaded from fuse.yml. Each get first builds a complete
 * config from the annotation alone. Then, if the annotation key is in the FuseConfig map and that
 * entry has the matching section, it overwrites every field with the file value or the annotation
 * fallback. Both aspects call these methods on each intercepted invocation, so every call returns
 * a newly built config object.
 */
package com.drarenor.gateway.fuse.spring;

import com.drarenor.gateway.fuse.annotation.FuseInbound;
import com.drarenor.gateway.fuse.annotation.FuseOutbound;
import com.drarenor.gateway.fuse.config.InboundConfig;
import com.drarenor.gateway.fuse.config.InboundConfigBuilder;
import com.drarenor.gateway.fuse.config.OutboundConfig;
import com.drarenor.gateway.fuse.config.OutboundConfigBuilder;
import com.drarenor.gateway.fuse.spring.pojo.Fuse;
import com.drarenor.gateway.fuse.spring.pojo.FuseConfig;
import com.drarenor.gateway.fuse.spring.pojo.Inbound;
import com.drarenor.gateway.fuse.spring.pojo.Outbound;

import java.util.Map;

public class ConfigDecider {

	/**
	 * Example: an annotation limit of 10 and a fuse.yml limit of 50 under the same key give 50. A
	 * key that is absent from the map gives the annotation values unchanged.
	 */
	public static InboundConfig get(FuseConfig fuseConfig, FuseInbound fuseInbound) {
		
		//註解的預設額度
		String key = fuseInbound.key();
		boolean enable = fuseInbound.enable();
		int maxWaitSec = fuseInbound.maxWaitSec();
		int limit = fuseInbound.limit();
		long resetNanoSec = fuseInbound.resetNanoSec();
		InboundConfig inboundDefault = new InboundConfigBuilder(key)
				.enable(enable).maxWaitSec(maxWaitSec).limit(limit).resetNanoSec(resetNanoSec).build();
		
		Map<String, Fuse> map = fuseConfig.getFuse();
		// The annotation key is the only link to the file entry, so an entry whose key is spelled
		// differently in fuse.yml is never applied.
		if (map.containsKey(key)) {

			//fuse.yml的inbound設定值, 備援註解
			Fuse fuse = map.get(key);
			Inbound inbound = fuse.getInbound();

			//當inbound為null, 則使用註解設定值
			if (inbound == null) {
				return inboundDefault;
			}
			
			//使用fuse.yml的inbound設定值, 任一參數未設定, 則使用註解預設值備援
			inboundDefault.setEnable( inbound.isEnable(enable) );
			inboundDefault.setMaxWaitSec( inbound.getMaxWaitSec(maxWaitSec) );
			inboundDefault.setLimit( inbound.getLimit(limit) );
			inboundDefault.setResetNanoSec( inbound.getResetNanoSec(resetNanoSec) );
			
		}
		
		return inboundDefault;
	}
	
	/**
	 * Same merge as the inbound variant, over five outbound fields. An entry that holds only an
	 * inbound section still yields pure annotation values here.
	 */
	public static OutboundConfig get(FuseConfig fuseConfig, FuseOutbound fuseOutbound) {
	
		//註解的預設額度
		String key = fuseOutbound.key();
		boolean enable = fuseOutbound.enable();
		int failureRate = fuseOutbound.failureRate();
		int openSec = fuseOutbound.openSec();
		int halfOpenCalculateSize = fuseOutbound.halfOpenCalculateSize();
		int closeCalculateSize = fuseOutbound.closeCalculateSize();
		OutboundConfig outboundDefault = new OutboundConfigBuilder(key)
				.enable(enable).failureRate(failureRate).openSec(openSec)
				.halfOpenCalculateSize(halfOpenCalculateSize).closeCalculateSize(closeCalculateSize).build();
		
		Map<String, Fuse> map = fuseConfig.getFuse();
		if (map.containsKey(key)) {

			//fuse.yml的outbound設定值, 備援註解
			Fuse fuse = map.get(key);
			Outbound outbound = fuse.getOutbound();

			//當outbound為null, 則使用註解設定值
			if (outbound == null) {
				return outboundDefault;
			}
			
			//使用fuse.yml的outbound設定值, 任一參數未設定, 則使用註解預設值備援
			outboundDefault.setEnable( outbound.isEnable(enable) );
			outboundDefault.setFailureRate( outbound.getFailureRate(failureRate) );
			outboundDefault.setOpenSec( outbound.getOpenSec(openSec) );
			outboundDefault.setHalfOpenCalculateSize( outbound.getHalfOpenCalculateSize(halfOpenCalculateSize) );
			outboundDefault.setCloseCalculateSize( outbound.getCloseCalculateSize(closeCalculateSize) );
			
		}
	
		return outboundDefault;
	}
}
