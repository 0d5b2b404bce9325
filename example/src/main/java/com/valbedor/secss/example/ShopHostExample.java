/*
 * Starts the same context as the authorization test, then places a mock request on the current
 * thread with the domain from the command line. It calls the three host service methods, printing
 * each result or the ServiceException message. The context is closed in finally, even when a call
 * fails with another exception.
 */
package com.valbedor.secss.example;

import java.util.concurrent.Callable;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.EnableAspectJAutoProxy;
import org.springframework.mock.web.MockHttpServletRequest;

import com.enation.app.javashop.framework.context.ThreadContextHolder;
import com.enation.app.javashop.framework.exception.ServiceException;
import com.enation.app.javashop.service.goods.GoodsManager;
import com.enation.app.javashop.service.member.MemberManager;

/**
 * 宿主示例：载入授权切面，以命令行给出的域名请求商品添加、登录和手机登录
 * ShopHostExample <域名>
 */
@EnableAspectJAutoProxy
@ComponentScan("com.valbedor.secss.util")
public class ShopHostExample {

	public static void main(String[] args) {
		AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext(ShopHostExample.class,
				GoodsManager.class, MemberManager.class);
		try {
			MockHttpServletRequest request = new MockHttpServletRequest();
			// Without an argument the domain is localhost.
			request.setServerName(args.length > 0 ? args[0] : "localhost");
			// The request is held per thread, so it must be set on the same thread that then calls
			// the services.
			ThreadContextHolder.setHttpRequest(request);

			GoodsManager goods = ctx.getBean(GoodsManager.class);
			MemberManager members = ctx.getBean(MemberManager.class);
			// Each lambda returns the service result as Object, which fits Callable<Object>.
			call("add", () -> goods.add("goods"));
			call("login", () -> members.login("member"));
			call("mobileLogin", () -> members.mobileLogin("13800000000"));
		} finally {
			ctx.close();
		}
	}

	/**
	 * A refused call prints its message, and the remaining calls still run. Any other exception is
	 * wrapped in a RuntimeException and ends the run. ServiceException must be caught before
	 * Exception because it is a subclass.
	 */
	private static void call(String name, Callable<Object> call) {
		try {
			System.out.println(String.format("%s: %s", name, call.call()));
		} catch (ServiceException e) {
			System.out.println(String.format("%s: ServiceException %s", name, e.getMessage()));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
