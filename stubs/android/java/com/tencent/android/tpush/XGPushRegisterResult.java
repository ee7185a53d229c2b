// Stand-in for com.tencent.android.tpush.XGPushRegisterResult (Tencent XG push SDK), not the real SDK: the app
// only names this type in callbacks it leaves empty.
package com.tencent.android.tpush;

public class XGPushRegisterResult {
}
