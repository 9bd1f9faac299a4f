package com.baidu.mapframework.component.comcore.manager;

/**
 * Stand-in for the host map app's request session, which the host hands a component with a request
 * and gets back with the answer.
 */
public class Session {
}
