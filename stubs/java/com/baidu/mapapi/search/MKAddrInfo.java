// Stand-in for the Baidu map SDK (not available here): named by MKSearchListener; never produced here.
package com.baidu.mapapi.search;

public class MKAddrInfo {
}
