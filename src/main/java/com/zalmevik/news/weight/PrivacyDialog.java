/*
 * Shows a modal privacy consent dialog whose message links a policy phrase and whose two buttons
 * report the user's choice. onCreate builds the view and wires the clicks. The callbacks are read
 * only when a click happens, so each one is optional and can be set any time before the user taps.
 * Either button runs its callback first and then dismisses the dialog.
 */
package com.zalmevik.news.weight;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.widget.AppCompatTextView;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.zalmevik.news.R;
import com.quadario.common.utils.TextHelper;

public class PrivacyDialog extends Dialog implements View.OnClickListener {
    private CancelCallback cancelCallback;
    private ConfirmCallback confirmCallback;
    private PolicyClickCallback policyClickCallback;
    private AppCompatTextView cancelButton;
    private AppCompatTextView confirmButton;

    public interface CancelCallback {
        void onCancel(PrivacyDialog privacyDialog);
    }

    public interface ConfirmCallback {
        void onConfirm(PrivacyDialog privacyDialog);
    }

    public interface PolicyClickCallback {
        void onPolicyClick();
    }

    public void setCancelCallback(CancelCallback cancelCallback) {
        this.cancelCallback = cancelCallback;
    }

    public void setPolicyClickCallback(PolicyClickCallback policyClickCallback) {
        this.policyClickCallback = policyClickCallback;
    }

    public void setConfirmCallback(ConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    public PrivacyDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.diloag_privacy_lagyout);
        // Back presses and outside touches are disabled, so the dialog closes only through the
        // confirm or cancel button.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        Display display = this.getWindow().getWindowManager().getDefaultDisplay();
        WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

        Point size = new Point();
        display.getSize(size);

        // The width is 80 percent of the display width, truncated; on a 1080 px wide display that
        // is 864 px.
        layoutParams.width = (int) (size.x * 0.8);
        this.getWindow().setAttributes(layoutParams);

        cancelButton = this.findViewById(R.id.bt_cancel);
        AppCompatTextView content = this.findViewById(R.id.message);
        confirmButton = this.findViewById(R.id.bt_confirm);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        String highlightText = "《地热加隐私政策》";
        // The click handler for the highlighted phrase only forwards to policyClickCallback, and
        // it does nothing when no callback is set.
        TextHelper.linkify(content, "欢迎使用\"地热加\"！我们非常重视您的个人信息和隐私保护。在您使用\"地热加\"服务之前，请仔细阅读《地热加隐私政策》，我们将严格按照您同意的各项条款使用您的个人信息，以便为您提供更好的服务。", highlightText, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (policyClickCallback != null) {
                    policyClickCallback.onPolicyClick();
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.bt_confirm:
                if (confirmCallback != null) {
                    confirmCallback.onConfirm(this);
                }
                // The callback runs before dismiss, so it still receives a dialog that is showing.
                this.dismiss();
                break;
            case R.id.bt_cancel:
                if (cancelCallback != null) {
                    cancelCallback.onCancel(this);
                }
                this.dismiss();
                break;
        }
    }
}
