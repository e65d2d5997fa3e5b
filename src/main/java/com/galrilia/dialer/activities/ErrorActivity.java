/*
 * Shows the activity_error layout with no state or actions of its own.
 */
package com.galrilia.dialer.activities;

import android.os.Bundle;

import com.galrilia.dialer.R;

public class ErrorActivity extends BaseActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
    }
}
