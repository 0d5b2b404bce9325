/*
 * 替身：宿主的商品服务，原样返回传入的商品。
 */
package com.enation.app.javashop.service.goods;

public class GoodsManager {

	public Object add(Object goods) {
		return goods;
	}
}
