/*
 * Receives results relayed by the WeChat SDK, turns each response into a broadcast for this app,
 * and closes. onCreate builds the IWXAPI and hands it the launching intent, and onNewIntent does
 * the same for intents that reach a running instance. The SDK then calls onResp, which copies the
 * error code, message and open id into an intent and adds the auth code for a successful SendAuth
 * response. It logs any failure, broadcasts the intent, and finishes.
 */
package com.obtenor.draw.wxapi;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obtenor.paint.utils.XLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class WXEntryActivity extends AppCompatActivity implements IWXAPIEventHandler {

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
        // Replaces the stored intent so that later getIntent calls see this one rather than the
        // launch intent.
        setIntent(intent);
        api.handleIntent(intent, this);
    }


    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp resp) {
        XLog.dbg("wx: " + resp.errCode);
        Intent intent = new Intent("panelmanager.wechat.login.result");
        // Restricts delivery to receivers inside this app's own package.
        intent.setPackage(getPackageName());
        intent.putExtra("wx_resp_error_code", resp.errCode);
        intent.putExtra("wx_resp_error_str", resp.errStr);
        intent.putExtra("wx_resp_open_id", resp.openId);

        switch (resp.errCode) {
            case BaseResp.ErrCode.ERR_OK:
                // Only auth responses carry a code, so other successful responses are broadcast
                // without wx_code.
                if (resp instanceof SendAuth.Resp) {
                    String code = ((SendAuth.Resp) resp).code;
                    intent.putExtra("wx_code", code);

                    Map<String, String> config = new HashMap<>();
                    config.put("appid", "YOUR_WX_APP_ID");
                    config.put("secret", "YOUR_WX_APP_SECRET");
                    config.put("code", code);
                    config.put("grant_type", "authorization_code");
                }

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

        // Sent for every error code, cancel and denial included, so receivers must check
        // wx_resp_error_code before reading wx_code.
        sendBroadcast(intent);
        finish();
    }
}
