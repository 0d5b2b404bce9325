/*
 * Reads key "log.info" from the "security" resource bundle once, at class load; writeLog prints to
 * stdout only when that value is exactly "true", while both writeErrorLog methods always print to
 * stderr. A missing bundle or key leaves debug off.
 */
package com.valbedor.secss;

import java.util.ResourceBundle;

public class LogUtil {
	
	private static boolean isDebug = false;

	static {
		try {
			ResourceBundle rb = ResourceBundle.getBundle("security");

			String logName = rb.getString("log.info");
			if ("true".equals(logName)) {
				isDebug = true;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public LogUtil() {
	}
	
	public static void writeLog(String cont){
		if (isDebug) {
			System.out.println(cont);
		}
	}
	
	public static void writeErrorLog(String cont){
		System.err.println(cont);
	}
	
	public static void writeErrorLog(String cont, Throwable ex){
		System.err.println(cont);
		ex.printStackTrace(System.err);
	}
	
	public static boolean isDebug(){
		return isDebug;
	}
}
