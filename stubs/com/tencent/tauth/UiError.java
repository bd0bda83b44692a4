package com.tencent.tauth;

/**
 * Stand-in for the Tencent open SDK's login error.
 */
public class UiError {
}
