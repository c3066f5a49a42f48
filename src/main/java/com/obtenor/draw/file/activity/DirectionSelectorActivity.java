/*
 * Shows a DirectionSelectorFragment as the screen's content: onCreate inflates the layout, puts a
 * new fragment into the R.id.fragment container in one transaction, and then makes that container
 * visible.
 */
package com.obtenor.draw.file.activity;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obtenor.draw.R;
import com.obtenor.draw.file.fragment.DirectionSelectorFragment;

public class DirectionSelectorActivity extends AppCompatActivity {
	private DirectionSelectorFragment pathSelectorFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_path_select);
		pathSelectorFragment = new DirectionSelectorFragment();
		FragmentManager fs = getSupportFragmentManager();
		FragmentTransaction ft = fs.beginTransaction();
		// replace removes any fragment already in the container, such as one restored after
		// recreation, before adding the new one.
		ft.replace(R.id.fragment, pathSelectorFragment);
		ft.commit();
		findViewById(R.id.fragment).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		finish();
	}
}
