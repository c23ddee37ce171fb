package com.dortavio.stcom.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

/**
 * 处理微信分享回调
 */
public class WXEntryActivity extends AbsWXCallbackActivity {
}
