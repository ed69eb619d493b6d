/*
 * Integer codes tagging API results and MyError objects by request.
 */
package com.solnoria.xh.api;

public class ApiCode {
    /** 社区活动签到 */
    public static final int CommunityEventsActual = 1;
}
