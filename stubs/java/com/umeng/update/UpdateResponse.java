// Stand-in for Umeng update (not available here): details of an available update (none is ever reported).
package com.umeng.update;

public class UpdateResponse {
}
