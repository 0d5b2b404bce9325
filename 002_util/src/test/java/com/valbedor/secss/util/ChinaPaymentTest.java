/*
 * Starts a Spring context with AspectJ proxying, a scan of com.valbedor.secss.util, and the shop's
 * goods and member services. It then sets the thread's request server name through
 * ThreadContextHolder and calls add, login and mobileLogin. Localhost, or no request at all, must
 * let each call return its argument, while any other domain must make each call throw
 * ServiceException. Each test gets its own context, and close ends it and clears the thread's
 * request.
 */
package com.valbedor.secss.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.mock.web.MockHttpServletRequest;

import com.enation.app.javashop.framework.context.ThreadContextHolder;
import com.enation.app.javashop.framework.exception.ServiceException;
import com.enation.app.javashop.service.goods.GoodsManager;
import com.enation.app.javashop.service.member.MemberManager;

/** 授权切面，Spring 上下文的构造同宿主示例 */
public class ChinaPaymentTest {

	/**
	 * Enabling proxies here lets aspects found by the scan wrap the two service beans.
	 */
	@EnableAspectJAutoProxy
	@ComponentScan("com.valbedor.secss.util")
	static class Host {
	}

	/**
	 * The services must be taken from this context rather than created with new, or no aspect can
	 * apply to them.
	 */
	private final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(Host.class,
			GoodsManager.class, MemberManager.class);

	private final GoodsManager goods = ctx.getBean(GoodsManager.class);

	private final MemberManager members = ctx.getBean(MemberManager.class);

	@After
	public void close() {
		// The request sits in a ThreadLocal. Clearing it keeps a later test on the same thread,
		// such as noRequestProceeds, from seeing this test's domain.
		ThreadContextHolder.setHttpRequest(null);
		ctx.close();
	}

	private static void request(String serverName) {
		MockHttpServletRequest request = new MockHttpServletRequest();
		request.setServerName(serverName);
		ThreadContextHolder.setHttpRequest(request);
	}

	private void assertAllProceed() {
		// The stub services return their argument, so equality shows that the call went through
		// unchanged.
		assertEquals("goods", goods.add("goods"));
		assertEquals("member", members.login("member"));
		assertEquals("13800000000", members.mobileLogin("13800000000"));
	}

	@Test
	public void localhostProceeds() {
		request("localhost");
		assertAllProceed();
	}

	@Test
	public void noRequestProceeds() {
		assertAllProceed();
	}

	@Test
	public void unlicensedDomainIsRefused() {
		request("shop.example.com");
		// One call per pass makes each method fail on its own. The AssertionError from fail is not
		// a ServiceException, so it is not swallowed by the catch.
		for (int i = 0; i < 3; i++) {
			try {
				if (i == 0) {
					goods.add("goods");
				} else if (i == 1) {
					members.login("member");
				} else {
					members.mobileLogin("13800000000");
				}
				fail("call " + i + " was not refused");
			} catch (ServiceException e) {
				// The refusal carries only a generic message and does not mention the domain.
				assertEquals("系统出现异常，具体原因已经输出控制台，请联系管理员，查看日志解决。", e.getMessage());
			}
		}
	}
}
