/*
 * Lists the failure kinds reported by the network, data, location and plugin layers, and turns
 * each into a Chinese message for display. The message lookup sits in a nested class that shares
 * its name with the ParseError constant. Java keeps type names and constant names apart, so
 * callers reach it as Error.ParseError.parse2Str(e).
 */
package com.ixlaren.secretary.webspread.model;

public enum Error {
    //网络状态错误
    NetDisconnected,//网络未连接
    SkyDisConnected,//连接不上服务器
    SkyIsConnecting,//正在连接
    InvalidLinstener,//监听无效
    RequestTimeout,//数据请求超时

    DataError,//数据格式错误
    NoData,//暂无数据
    RequestError,//请求格式错误
    ServerError,//服务器错误
    SKYUNLOGIN,//服务器登录失败

    GPS_AND_LOCATION_OFF,//GPS定位关闭
    LOCATION_TIMEOUT,//定位请求超时
    PlugUpdateError, //插件更新失败
    PlugRestore,//插件还原失败

    UnknownError,//未知错误
    ParseError;//数据解析错误

    /**
     * Holds no state and exists only to host the static lookup.
     */
    public static class ParseError {

        /**
         * Returns a Chinese message for the error. A null argument throws NullPointerException at
         * the switch.
         */
        public static String parse2Str(Error error) {
            // Starting from the unknown-error text gives any constant without its own case a
            // message.
            String rcd = "未知错误";
            switch (error) {
                case NetDisconnected:
                    rcd = "网络连接失败，请稍候重试";
                    break;
                case SkyDisConnected:
                    rcd = "服务器连接失败";
                    break;
                case SkyIsConnecting:
                    rcd = "网络连接中，请稍候重试";
                    break;
                case InvalidLinstener:
                    rcd = "无效的数据监听";
                    break;
                case RequestTimeout:
                    rcd = "数据请求超时";
                    break;
                case DataError:
                    rcd = "数据格式错误";
                    break;
                case NoData:
                    rcd = "暂无数据";
                    break;
                case RequestError:
                    rcd = "请求格式错误";
                    break;
                case ServerError:
                    rcd = "服务器错误";
                    break;
                case SKYUNLOGIN:
                    rcd = "服务器登录失败";
                    break;
                case GPS_AND_LOCATION_OFF:
                    rcd = "GPS定位关闭";
                    break;
                case LOCATION_TIMEOUT:
                    rcd = "定位请求超时";
                    break;
                case PlugUpdateError:
                    rcd = "插件更新失败";
                    break;
                case PlugRestore:
                    rcd = "插件还原失败";
                    break;
                case ParseError:
                    rcd = "数据解析错误";
                    break;
                case UnknownError:
                    rcd = "未知错误";
                    break;
                // Every constant above has a case, so this branch is reached only by a constant
                // with no case, and rcd keeps its starting text.
                default:
                    break;
            }
            return rcd;
        }
    }
}
