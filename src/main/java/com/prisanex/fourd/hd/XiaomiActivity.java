/*
 * A small screen with two actions: the guide button opens a help page in a browser and closes the
 * screen, and the OK button just closes it.
 */
package com.prisanex.fourd.hd;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

public class XiaomiActivity extends AppCompatActivity {
    @BindView(R.id.guide_button)
    TextView guideButton;
    @BindView(R.id.okButton)
    TextView okButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window leave the screen open.
        setFinishOnTouchOutside(false);
        setContentView(R.layout.activity_xaomi);
        ButterKnife.bind(this);
    }

    @OnClick(R.id.guide_button)
    public void onGuideButtonClick() {
        String url = "http://wallpaper-guide.example/3dhologram/xiaomi.html";
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setData(Uri.parse(url));
        startActivity(intent);
        // The screen finishes right after handing off to the browser, so returning leads back to
        // whatever started it.
        finish();
    }

    @OnClick(R.id.okButton)
    public void onOkButtonClick() {
        finish();
    }
}
