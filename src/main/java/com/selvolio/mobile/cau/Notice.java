package com.selvolio.mobile.cau;

/**
 * 通知（jw_notice中的一条记录）
 */
public class Notice {
}
