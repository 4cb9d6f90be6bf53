package com.velvalix.frame.diandu.bean;

/**
 * A bound device (dev_id, dev_name, create_time): the same entry as AuthBookList.DevlistBean.
 */
public class DeviceInfo extends AuthBookList.DevlistBean {
}
