/*
 * Shows a fixed screen: onCreate only inflates the activity_hacettepe_duvari layout, with no other
 * state or logic.
 */
package com.belravia.deniz.belravia;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class hacettepeDuvari extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_hacettepe_duvari);
    }
}
