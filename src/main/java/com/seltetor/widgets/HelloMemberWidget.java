/*
 * A header view that greets the member by the first name stored under FIRST_NAME, colored with the
 * config's title-bar text color.
 */
package com.seltetor.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seltetor.R;
import com.seltetor.config.SingleAppConfig;
import com.seltetor.utils.SharePersistent;

public class HelloMemberWidget extends RelativeLayout {
    private TextView heading;

    public HelloMemberWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.widget_hello_member, this, true);
        // The name is read once at construction, so a name saved later appears only in a newly
        // created widget.
        String firstName = SharePersistent.getInstance().get(context, "FIRST_NAME");

        heading = view.findViewById(R.id.hello_member_heading);
        heading.setTextColor(SingleAppConfig.getInstance().colorForKey("title_bar_text"));

        heading.setText("Hello " + firstName);
    }
}
