package com.android.volley.util;

/**
 * 请求无法加入队列时抛出
 */
public class MyException extends Exception {

    public MyException(String message) {
        super(message);
    }
}
