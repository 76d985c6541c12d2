/*
 * A builder that fills an H5Response's code, body and description fields one setter at a time. It
 * then serializes the whole response with fastjson's JSON.toJSONString into the string that toJson
 * returns.
 */
package com.ixlaren.secretary.webspread.util;

import com.alibaba.fastjson.JSON;
import com.ixlaren.secretary.webspread.model.H5Response;

public final class ResponseHelper {

    public static final class H5ResponseBuilder {
        H5Response response = new H5Response();

        public final void setCode(String code) {
            this.response.code = code;
        }

        public final <T> void setBody(T body) {
            this.response.body = body;
        }

        public final void setDescription(String description) {
            this.response.description = description;
        }

        public final String toJson() {
            return JSON.toJSONString(this.response);
        }
    }
}
