/*
 * Receives payment results relayed by the WeChat SDK, logs each one by its error code and closes
 * itself, returning nothing to the rest of the app. It builds an IWXAPI in onCreate and
 * re-dispatches intents that reach a running instance through onNewIntent, after which the SDK
 * calls onResp.
 */
package com.obtenor.draw.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends AppCompatActivity implements IWXAPIEventHandler{

    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stores the new intent so that getIntent reflects the latest delivery.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        XLog.dbg("wx: " + resp.errCode);

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                XLog.dbg("wx pay done");
                break;

            case BaseResp.ErrCode.ERR_USER_CANCEL:
                XLog.error("发送取消");
                break;

            case BaseResp.ErrCode.ERR_AUTH_DENIED:
                XLog.error("发送取消");
                break;
            default:
                XLog.error("未知错误");
                break;
        }
        // Runs after every result code, so the activity never stays open once a response has
        // arrived.
        finish();
    }
}
