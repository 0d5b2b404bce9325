/*
 * Intercepts goods-adding calls on GoodsManager and login and mobile-login calls on MemberManager,
 * and checks that the current request's server name is licensed before each one runs. Each around
 * advice calls checkDomain before proceed, so a failed check stops the intercepted method with a
 * ServiceException. Passing domains are kept in a static map shared across instances.
 */
package com.valbedor.secss.util;

import com.enation.app.javashop.framework.context.ThreadContextHolder;
import com.enation.app.javashop.framework.exception.ServiceException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("chinaPaymnet")
@Aspect
public class ChinaPayment {
	@Autowired
	private ValbeDorConfig valbeDorConfig;	
	@Pointcut("execution( * com.enation.app.javashop.service.goods.GoodsManager.add*(..) )")  
    private void goodsAddPointcut(){}  
	
	@Pointcut("execution( * com.enation.app.javashop.service.member.MemberManager.login*(..) )")  
    private void loginPointcut(){} 
	
	@Pointcut("execution( * com.enation.app.javashop.service.member.MemberManager.mobileLogin*(..) )")  
    private void mobileLoginPointcut(){} 
	
   
    @Around("goodsAddPointcut()")  
    public Object aroundGoodsAdd(ProceedingJoinPoint pjp) throws Throwable{ 
    	checkDomain();
        return pjp.proceed();  
    }  
    
    @Around("mobileLoginPointcut()")  
    public Object aroundMobileLogin(ProceedingJoinPoint pjp) throws Throwable{  
    	checkDomain();
        return pjp.proceed();  
    } 
    
    @Around("loginPointcut()")  
    public Object aroundLogin(ProceedingJoinPoint pjp) throws Throwable{  
    	checkDomain();
        return pjp.proceed();  
    } 
    
	private void checkDomain() {
		HttpServletRequest req =ThreadContextHolder.getHttpRequest();
		// Calls made outside an HTTP request have no request here and pass without any check.
		if(req!=null) {
		String domain = req.getServerName();
		  PaymentResultPaser.parse();
		  if("localhost".equals(domain)||"127.0.0.1".equals(domain)) {
			  return;
		  }
		  if (!valid(domain)) {
              // The reason goes only to standard output; the caller sees the generic message in
              // the exception.
              System.out.println("软件未授权或授权已经过期，请联系软件供应商");
              String s = "系统出现异常，具体原因已经输出控制台，请联系管理员，查看日志解决。";
              throw new ServiceException("", s);
          }
		}
    }
	
	/**
	 * Keyed by server name; a ConcurrentHashMap lets concurrent requests read and store results
	 * without extra locking.
	 */
	private static Map<String,Integer> checkedMap = new ConcurrentHashMap<String,Integer>();
	/**
	    * 校验域名授权，通过的结果按域名缓存：0 未校验，1 通过，2 未通过。
	    * 
	    * @param domain 请求的域名
	    * @return 是否已授权
	    */
	   public boolean valid(String domain) {
	       Integer checked;
	       checked=checkedMap.get(domain);
	       if(checked==null) {
	    	   // An unseen domain counts as 0 and goes on to verification.
	    	   checked=0;
	       }
	       if (checked == 2) {
	           return false;
	       }
	       if (checked == 1) {
	           return true;
	       }
	       if(checked==0) {
	       // The license is loaded from configuration again for every domain not yet cached.
	       PayUtil.load(valbeDorConfig.getLicense());
            if (PayUtil.verify(domain)) {
                checked=1;
                checkedMap.put(domain, checked);
                return true;
            } else {
                // A failure is not stored, so the next request for this domain is verified again.
                return false;
            }    
	       }
           return false;
       
	   }
}
