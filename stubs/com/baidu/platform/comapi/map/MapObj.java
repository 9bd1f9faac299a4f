package com.baidu.platform.comapi.map;

/**
 * Stand-in for the host map renderer's tapped map object (a marker, the location point...). The
 * stand-in renderer draws nothing, so nothing is ever tapped.
 */
public class MapObj {
}
