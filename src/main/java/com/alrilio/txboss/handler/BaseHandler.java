/*
 * Runs a handler's network work off the calling thread once its constructor has checked the input;
 * execute does nothing until a subclass sets isInitedSuccess.
 */
package com.alrilio.txboss.handler;

/**
 * 子类在构造函数里检查参数，出错时已回调监听器，不设置 isInitedSuccess；
 * 检查通过时 execute() 在新线程里执行 handleProtocol()（其中有阻塞的网络请求，回调不在 UI 线程）。
 */
public abstract class BaseHandler {
    protected boolean isInitedSuccess = false;

    protected abstract void handleProtocol();

    public void execute() {
        if (!isInitedSuccess) {
            return;
        }
        // Each call starts a fresh thread, so calling execute twice runs handleProtocol twice at
        // the same time.
        new Thread(new Runnable() {
            @Override
            public void run() {
                handleProtocol();
            }
        }).start();
    }
}
