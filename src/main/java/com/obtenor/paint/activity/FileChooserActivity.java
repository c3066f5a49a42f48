/*
 * Declares an activity that only forwards creation to its superclass and sets up no views.
 */
package com.obtenor.paint.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

public class FileChooserActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }
}
