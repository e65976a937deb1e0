package co.com.GarviRia;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * Main form, opened by CheckPermisosActivity once the permissions are settled. Its button opens
 * FormPrinters.
 */
public class FormPrincipalActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_principal);
		
		findViewById(R.id.buttonPrinters).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(FormPrincipalActivity.this, FormPrinters.class), 1);
			}
		});
	}
	
}
