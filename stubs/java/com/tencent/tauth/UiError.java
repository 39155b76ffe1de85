// Stand-in for the Tencent open SDK (not available here): a sign-in error (never raised here).
package com.tencent.tauth;

public class UiError {
}
