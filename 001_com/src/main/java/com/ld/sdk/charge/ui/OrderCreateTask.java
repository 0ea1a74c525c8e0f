/*
 * Creates the server order off the UI thread, then routes the result on the UI thread. The raw
 * response is parsed into the dialog's orderBean. A usable order with state 0 stores its id and
 * loads the returned H5 pay URL in the dialog. Every other outcome marks the dialog as failed with
 * a message and dismisses it.
 */
package com.ld.sdk.charge.ui;

import android.os.AsyncTask;
import android.view.View;

import com.ld.sdk.charge.api.OrderApi;

class OrderCreateTask extends AsyncTask<Integer, Void, String> {
    final PayDialog dialog;
    OrderCreateTask(PayDialog dialog){
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        this.dialog.loadingLayout.setVisibility(View.VISIBLE);
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(Integer... integers) {
        // Without charge info no request is made, and the null result falls through to the
        // network-failure path in onPostExecute.
        if (this.dialog.chargeInfo == null) {
            return null;
        }
        return OrderApi.getInstance().createOrder(this.dialog.chargeInfo);
    }

    @Override
    protected void onPostExecute(String response) {
        // A null or empty response skips parsing and ends in the network-error message at the
        // bottom.
        if (response != null && !"".equals(response)) {
            this.dialog.orderBean = OrderApi.getInstance().parseOrder(response);
            // A failed parse, missing data, or any code other than 200 fails with the server's
            // msg, or with a fixed text when parsing returned null.
            if (this.dialog.orderBean == null || this.dialog.orderBean.dataBean == null || this.dialog.orderBean.code != 200) {
                this.dialog.failMessage = this.dialog.orderBean == null ? "服务器订单错误！" : this.dialog.orderBean.msg;
                this.dialog.payFailed = true;
                this.dialog.dismiss();
                return;
            } else if (this.dialog.orderBean.dataBean.state != 0) {
                // For a nonzero state, -4 also sets failCode, and -3 and -2 set their own
                // messages. Any other nonzero state keeps whatever failMessage the dialog already
                // held.
                if (this.dialog.orderBean.dataBean.state == -4) {
                    this.dialog.failCode = -4;
                    this.dialog.failMessage = "请先完成实名认证后再充值";
                } else if (this.dialog.orderBean.dataBean.state == -3) {
                    this.dialog.failMessage = "响应国家 \"青少年防沉迷\" 政策号召，对未成年人充值行为进行限制，您当前订单额度已超过限制！";
                } else if (this.dialog.orderBean.dataBean.state == -2) {
                    this.dialog.failMessage = "创建订单失败";
                }
                this.dialog.payFailed = true;
                this.dialog.dismiss();
                return;
            } else {
                // Only state 0 reaches this branch; the order id is stored before the page loads,
                // so later callbacks such as jumpUserCenter can report it.
                this.dialog.orderId = this.dialog.orderBean.dataBean.orderId;
                this.dialog.loadH5Pay(this.dialog.orderBean.dataBean.url);
                return;
            }
        }
        this.dialog.failMessage = "网络连接失败，请检查网络设置";
        this.dialog.payFailed = true;
        this.dialog.dismiss();
    }
}
