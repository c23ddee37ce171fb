package io.dcloud.feature.uniapp.bridge;

/**
 * Stand-in for the uni-app host's JS callback (the uni-app runtime is not rebuilt here).
 * {@link #invoke} answers once and releases the callback, {@link #invokeAndKeepAlive} keeps it for
 * later answers.
 */
public interface UniJSCallback {

    void invoke(Object data);

    void invokeAndKeepAlive(Object data);
}
