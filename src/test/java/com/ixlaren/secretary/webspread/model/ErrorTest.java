/*
 * Checks that ParseError.parse2Str turns each of three Error constants into its user-facing
 * message.
 */
package com.ixlaren.secretary.webspread.model;

import com.ixlaren.secretary.webspread.model.Error.ParseError;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ErrorTest {

    // ParseError is imported: Error.ParseError would name the constant
    @Test
    public void eachErrorKindHasItsMessage() {
        // parse2Str is called statically through the imported nested type, while the argument
        // names the Error constant of the same name.
        assertEquals("网络连接失败，请稍候重试", ParseError.parse2Str(Error.NetDisconnected));
        assertEquals("数据解析错误", ParseError.parse2Str(Error.ParseError));
        assertEquals("插件更新失败", ParseError.parse2Str(Error.PlugUpdateError));
    }
}
