/*
 * A Spring bean whose license field is filled from the host's configuration when the bean is
 * created, and read back through getLicense.
 */
package com.valbedor.secss.util;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/** 授权配置，授权文本取宿主的 valbedor.license 设置，未设置时为空 */
@Component
public class ValbeDorConfig {

	@Value("${valbedor.license:}")
	private String license;

	public String getLicense() {
		return license;
	}
}
