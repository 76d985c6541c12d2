/*
 * Builds a static table that maps numeric result codes to Chinese user messages, filled in groups
 * for network, registration, login and password results. Because the groups reuse codes, each
 * later put replaces the earlier text for that code. getErrorMessage does not read the table; it
 * chooses its text from a switch of its own.
 */
package com.ixlaren.secretary.webspread.message;

import java.util.HashMap;

public final class ErrorMessages {
    /**
     * Each code holds only its last put: 0 ends as "密码重置成功", 1 and 2 as "账号不存在", -1 as "系统异常错误"
     * and 3 as "集团账号不能修改密码".
     */
    public final static HashMap<Integer, String> messages = new HashMap<>();
    static {
        messages.put(-8000, "用户未授予权限");

        // 获取网络数据
        messages.put(-9999, "网络未连接，请稍候重试");
        messages.put(-9998, "数据请求超时");
        messages.put(-9997, "数据格式错误");
        messages.put(-9996, "无数据");

        // 注册
        messages.put(0, "注册成功");
        messages.put(1, "手机号已经被使用");
        messages.put(2, "非法手机号");
        messages.put(3, "验证码错误");
        messages.put(-10, "消息处理中");
        messages.put(-11, "注册出错，注册失败");
        messages.put(-100, "系统错误");

        // 登录
        messages.put(0, "登录成功");
        messages.put(-1, "网络连接失败，请稍候重试");
        messages.put(-2, "网络异常");
        messages.put(-3, "输入错误");
        messages.put(1, "账号不存在");
        messages.put(2, "账号或密码错误");
        messages.put(7, "此账号无法登录，请使用其他账号或重新注册");
        messages.put(28, "账号或密码错误");

        // 修改登录密码
        messages.put(-3041, "密码修改失败");
        messages.put(0, "密码修改成功");
        messages.put(-1, "系统异常错误");
        messages.put(1, "账号不存在");
        messages.put(2, "密码不匹配");
        // Replaces the registration text "验证码错误" that was stored under 3 earlier.
        messages.put(3, "集团账号不能修改密码");
        messages.put(4, "账号为空");
        messages.put(9, "数据库执行失败");
        messages.put(10, "用户无效");
        messages.put(11, "无权调用此接口");
        messages.put(12, "输入参数不正确");
        messages.put(13, "其他错误");

        // 重置登录密码
        messages.put(0, "密码重置成功");
        messages.put(-1, "系统异常错误");
        messages.put(1, "账号不存在");
        messages.put(2, "账号不存在");
    }

    /**
     * For example, -9998 gives "数据请求超时"; any code other than -9999 or -9998, including codes
     * present in messages such as 0, gives "请求失败".
     */
    public static String getErrorMessage(int code) {
        String msg;
        switch (code) {
            case -9999:
                msg = "网络未连接，请稍候重试";
                break;
            case -9998:
                msg = "数据请求超时";
                break;
            default:
                msg = "请求失败";
                break;
        }

        return msg;
    }
}
