/*
 * Shows the about screen: the app version, plus two help buttons controlled by
 * FunctionMask.bSupportHelpInfo(). One button opens AboutWeixinActivity; the other opens a web
 * page in whatever app handles ACTION_VIEW.
 */
package com.dorroro.baby.activity.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dorroro.baby.R;
import com.dorroro.baby.activity.Base.BaseActivity;
import com.dorroro.baby.activity.Utils;
import com.dorroro.baby.utils.FunctionMask;

public class AboutActivity extends BaseActivity implements View.OnClickListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setBackgroundDrawable(getResources().getDrawable(R.drawable.top_back));

        setContentView(R.layout.about_activity);

        TextView tvVersion = (TextView) findViewById(R.id.tvVersion);
        // Every "APK_" in the version name is removed; for example, "APK_2.1" is shown as "2.1".
        tvVersion.setText(Utils.getAppVersionName(this).replace("APK_", ""));
        Button btnWeixin = (Button) findViewById(R.id.weixin);
        Button btnWeb = (Button) findViewById(R.id.web);

        if(FunctionMask.bSupportHelpInfo()){

            btnWeixin.setVisibility(View.VISIBLE);
            btnWeb.setVisibility(View.VISIBLE);

            // Click listeners are attached only when the buttons are visible; hidden buttons get
            // none.
            btnWeixin.setOnClickListener(this);
            btnWeb.setOnClickListener(this);

        }else{
            btnWeixin.setVisibility(View.GONE);
            btnWeb.setVisibility(View.GONE);
        }

    }




    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.weixin:
                Intent intent = new Intent(this, AboutWeixinActivity.class);

                startActivity(intent);

                break;
            case R.id.web:
                Uri uri = Uri.parse("http://www.babycare.example");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(it);
                break;
        }
    }

}
