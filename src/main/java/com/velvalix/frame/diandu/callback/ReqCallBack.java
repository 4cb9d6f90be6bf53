package com.velvalix.frame.diandu.callback;

/**
 * 接口回调
 * @param <T> 返回数据的类型
 */
public interface ReqCallBack<T>
{
    /**
     * data 对应的obj
     * @param data
     */
    void onReqSuccess(T data);

    /**
     * 请求失败
     */
    void onReqFailed(int state,String msg);
}
