/*
 * A command-line walk through SecssUtil. It loads the configuration, then signs and verifies a
 * map, encrypts and decrypts a value, encrypts a PIN, round-trips an envelope, signs and verifies
 * a file, and reads the signing certificate id. SecssUtil hands back most results and every status
 * through getters, so print reads getErrCode and getErrMsg right after each call.
 */
package com.valbedor.secss.example;

import java.util.HashMap;
import java.util.Map;

import com.valbedor.secss.SecssConstants;
import com.valbedor.secss.SecssUtil;

/**
 * SecssUtil 示例：SecssExample <配置文件路径> <待签名文件路径>
 * 配置文件的签名域须为 Signature
 */
public class SecssExample {

	public static void main(String[] args) throws Exception {
		if (args.length < 2) {
			System.err.println("用法: SecssExample <security.properties路径> <待签名文件路径>");
			return;
		}
		SecssUtil secss = new SecssUtil();
		boolean inited = secss.init(args[0]);
		print("init", inited, secss);
		// When init returns false, every later step is skipped.
		if (!inited) {
			return;
		}

		Map<String, String> map = new HashMap<String, String>();
		map.put("MerId", "000091");
		map.put("OrderAmt", "100");
		secss.sign(map);
		print("sign", secss.getSign(), secss);
		// verify gets the same signed fields plus the signature under the key Signature, which the
		// header says the configuration's signature field must use.
		map.put("Signature", secss.getSign());
		secss.verify(map);
		// verify's result is judged only by comparing the error code with SUCCESS.
		print("verify", SecssConstants.SUCCESS.equals(secss.getErrCode()), secss);

		secss.encryptData("6222021234567890123");
		print("encryptData", secss.getEncValue(), secss);
		// Decrypts the value just encrypted, so getDecValue should print the original card number.
		secss.decryptData(secss.getEncValue());
		print("decryptData", secss.getDecValue(), secss);

		secss.encryptPin("123456", "6222021234567890123");
		print("encryptPin", secss.getEncPin(), secss);

		String envelope = secss.encodeEnvelope("信封内容".getBytes("UTF-8"));
		print("encodeEnvelope", envelope, secss);
		print("decodeEnvelope", new String(secss.decodeEnvelope(envelope), "UTF-8"), secss);

		secss.signFile(args[1]);
		print("signFile", args[1], secss);
		secss.verifyFile(args[1]);
		print("verifyFile", SecssConstants.SUCCESS.equals(secss.getErrCode()), secss);

		// The id comes back through getCertId, not as a return value.
		secss.getSignCertId();
		print("getSignCertId", secss.getCertId(), secss);
	}

	private static void print(String name, Object result, SecssUtil secss) {
		System.out.println(String.format("%s: %s [%s %s]", name, result, secss.getErrCode(), secss.getErrMsg()));
	}
}
