package com.telvivik.telenor.mm;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.bridavio.myplan.fragment.PurchaseVerificationFragment;

import mm.com.telenor.flexiplan.R;

/**
 * Hosts the purchase verification screen beneath an app toolbar.
 */
public class AppstartActivity extends AppCompatActivity {
	private Toolbar mToolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.home_screen);
		mToolbar = (android.support.v7.widget.Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);
		// Clears the default activity title so the toolbar shows no title text.
		setTitle(null);
		
		// Puts the purchase verification screen into the body container. A restored activity
		// already has its screen back there.
		if (savedInstanceState == null) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			ft.add(R.id.body, new PurchaseVerificationFragment());
			ft.commit();
		}
	}

}
