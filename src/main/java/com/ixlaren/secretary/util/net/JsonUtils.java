package com.ixlaren.secretary.util.net;

import com.alibaba.fastjson.JSON;

/**
 * json格式处理
 *
 */
public final class JsonUtils{

	/**
	 * json串反序列化 返回null表示序列化失败
	 * 
	 * @param json
	 * @param cls
	 * @return
	 */
	public static <T> T fromJson(String json, Class<T> cls) {
		try {
			// Any parse error yields null, so callers cannot tell bad JSON from a JSON null.
			return JSON.parseObject(json, cls);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
