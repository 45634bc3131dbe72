package com.alrilio.txboss.account.entity;

import java.io.Serializable;

/**
 * 账号服务返回的用户信息，以 "UserInfo" 放进 Intent 传给 AccountInfoActivity。
 */
public class TxUser implements Serializable {
    private static final long serialVersionUID = 1L;
}
