/*
 * Immutable answer for one JS callback. With the two-argument constructor, data stays null, and
 * fastjson's default output leaves the field out, as in {"msg":…,"ok":false}.
 */
package com.pelrevex.plugin.espblufi.model;

/**
 * 回调给JS的结果：是否成功、说明文字和可选的数据，由fastjson按getter序列化。
 */
public class Result<T> {

    private final boolean ok;
    private final String msg;
    private final T data;

    public Result(boolean ok, String msg) {
        this(ok, msg, null);
    }

    public Result(boolean ok, String msg, T data) {
        this.ok = ok;
        this.msg = msg;
        this.data = data;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
