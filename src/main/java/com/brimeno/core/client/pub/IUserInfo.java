/*
 * Read-only view of the current user's login number, user name and datasource id, with sessionKey
 * fixed to "user".
 */
package com.brimeno.core.client.pub;

import java.io.Serializable;

/**
 * 当前登录用户信息
 */
public interface IUserInfo extends Serializable{

    public static final String sessionKey = "user";
    
    public String getDatasourceId();

    public String getLoginNo();

    public String getUserName();

}
