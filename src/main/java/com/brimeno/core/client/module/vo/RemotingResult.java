/*
 * Reports whether a remote call succeeded, with a message describing the failure.
 */
package com.brimeno.core.client.module.vo;

import java.io.Serializable;

/**
 * 远程调用结果对象
 */
public class RemotingResult implements Serializable{

    /**
     * 执行消息
     */
    private String error;
    /**
     * 执行是否成功
     */
    private boolean success;

    /**
     * Defaults to success with an empty, non-null error message.
     */
    public RemotingResult() {
        this(true, "");
    }

    public RemotingResult(boolean isOK, String error) {
        this.success = isOK;
        this.error = error;
    }

    public String getError() {
        return error;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setError(String error) {
        this.error = error;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

}
