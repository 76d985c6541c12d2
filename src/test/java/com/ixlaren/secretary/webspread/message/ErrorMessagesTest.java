/*
 * Checks that ErrorMessages.getErrorMessage gives codes -9999 and -9998 their own texts, while any
 * other code, even one the table lists, gets the generic failure text.
 */
package com.ixlaren.secretary.webspread.message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorMessagesTest {

    @Test
    public void onlyNoNetworkAndTimeoutHaveTheirOwnText() {
        assertEquals("网络未连接，请稍候重试", ErrorMessages.getErrorMessage(-9999));
        assertEquals("数据请求超时", ErrorMessages.getErrorMessage(-9998));
        // not the table's "用户未授予权限"
        assertEquals("请求失败", ErrorMessages.getErrorMessage(-8000));
    }
}
