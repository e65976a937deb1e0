package co.com.GarviRia;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionGroupInfo;
import android.content.pm.PermissionInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen that checks runtime permissions and then opens FormPrincipalActivity and finishes
 * itself.
 */
public class CheckPermisosActivity extends Activity {

	String PACKAGE_NAME = "com.example.distribuidora";
	
	String[] permissions = new String[]{
    	Manifest.permission.BLUETOOTH,
    	Manifest.permission.WRITE_EXTERNAL_STORAGE,
    	Manifest.permission.ACCESS_COARSE_LOCATION
    };
	
	/**
	 * Makes the check run only on the first onResume, because the permission dialog pauses and
	 * resumes this activity. Opening the app's settings sets it again.
	 */
	boolean primerVez = true;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.form_splash);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		if(primerVez){
			// Runtime permissions are requested from API 23 on. Below 23 the main form opens
			// directly.
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
				checkPermissions();
			} else{
				Intent i = new Intent(this, FormPrincipalActivity.class);
	            startActivity(i);
	            finish();
			}
			
			primerVez = false;
		}
		
	}
	
	/**
	 * Returns false when a request was sent; the answer arrives in onRequestPermissionsResult.
	 * Returns true after opening the main form.
	 */
	private boolean checkPermissions() {
		
		//Building the String Array with the Required Permissions
        String[] permissions =  new String[]{
        		Manifest.permission.BLUETOOTH,
            	Manifest.permission.WRITE_EXTERNAL_STORAGE,
            	Manifest.permission.ACCESS_COARSE_LOCATION
            };
        
        //List to Store the permissions that are Not Granted
        List<String> listPermissionsNotGranted = new ArrayList<>();

        //Checking if the Permission has been Granted or Not
        for(String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNotGranted.add(permission);
            }
        }

        //Any String in List ? There are Permissions that have not been Granted or Established
        if(!listPermissionsNotGranted.isEmpty()) {
            // Request code 100 must match the check in onRequestPermissionsResult. Only the
            // missing permissions are asked for.
            ActivityCompat.requestPermissions(this, listPermissionsNotGranted.toArray(new String[listPermissionsNotGranted.size()]),
                100);
            return false;
        }
        
        
        Intent i = new Intent(this, FormPrincipalActivity.class);
        startActivity(i);
        finish();
        return true;
    }

	
	@Override
	public void onRequestPermissionsResult(int requestCode, String permission[], int[] grantResults) {
		
        boolean establishingManually = false;
        boolean deniedForGood = false;
        int grantedPermissions = 0;
        
    	// Results for any other request code are ignored.
    	if (requestCode == 100) {
    		
    		 //Checking if the user has rejected any Permission
    		
    		for(int i=0;i<permission.length;++i) {
    			// A single denial is enough to show the dialog, whatever the other results were.
    			if(grantResults[i]==PackageManager.PERMISSION_DENIED) {
    				establishingManually = true;
    				// Denied with "never ask again": asking again is refused at once, so only the
    				// app's settings can grant it.
    				if(!ActivityCompat.shouldShowRequestPermissionRationale(this, permission[i])) deniedForGood = true;
    			}
    			else if(grantResults[i] == PackageManager.PERMISSION_GRANTED) ++grantedPermissions;
    		}
    		
    		//If any of the Permissions have been rejected, the user is offered to establish them manually
    		if(establishingManually) {
    			final boolean openSettings = deniedForGood;
    			new AlertDialog.Builder(this).setTitle("Permissions Required")
                .setMessage("Please Establish Permissions to Use the Application")
                .setCancelable(false)
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                        	if(openSettings){
                        		// The check runs again on the resume after the settings.
                        		primerVez = true;
                        		startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", getPackageName(), null)));
                        	} else{
                    		// Pressing Ok runs the check again, which asks only for the
                    		// permissions still missing.
                    		checkPermissions();
                        	}
                    	} else{
                    		Intent i = new Intent(CheckPermisosActivity.this, FormPrincipalActivity.class);
        			        startActivity(i);
        			        finish();
                    	}
                    }
                }).show();
    		}
    		
    		//If the permissions have been allowed the program now continues
            if(grantedPermissions==permission.length) {
            	Intent i = new Intent(this, FormPrincipalActivity.class);
		        startActivity(i);
		        finish();
		    }
            
        }
	}
	
	/**
	 * Keeps the input order and returns an array as long as all requested permissions. Entries
	 * that are not granted stay null, and the method returns null if the lookup throws.
	 */
	protected String[] getPermissionsByPackageName(){
		String pkg = getApplicationContext().getPackageName();

        StringBuilder stringBuilder = new StringBuilder();
        PackageInfo packageInfo;
        String[] permissions_list = null;
        try{
            packageInfo = getPackageManager().getPackageInfo(pkg, PackageManager.GET_PERMISSIONS);
            permissions_list = new String[packageInfo.requestedPermissions.length];
            int count =1;
            for(int i=0;i<packageInfo.requestedPermissions.length;i++){
                if((packageInfo.requestedPermissionsFlags[i] & PackageInfo.REQUESTED_PERMISSION_GRANTED) != 0) 
                {
                	permissions_list[i] = packageInfo.requestedPermissions[i];
                	stringBuilder.append(count+". "+packageInfo.requestedPermissions[i]+"\n");
                	count++;
                }
            }
           
        }catch(Exception e){
            e.printStackTrace();
        }
        return permissions_list;
	}	
	
	public static List<PermissionInfo> getAllPermissions(Context context) {

		PackageManager pm = context.getPackageManager();
		List<PermissionInfo> result = new ArrayList<>();

		List<PermissionGroupInfo> groups = pm.getAllPermissionGroups(0);
		// The null entry makes queryPermissionsByGroup(null) also collect permissions that belong
		// to no group.
		groups.add(null);

		for (PermissionGroupInfo pgi : groups) {
			String groupName = pgi == null ? null : pgi.name;

			try {
				// A group whose name cannot be found is skipped, not treated as an error.
				List<PermissionInfo> group = pm.queryPermissionsByGroup(groupName, 0);
				result.addAll(group);
			} catch (PackageManager.NameNotFoundException ignore) {}
		}

		return result;
	}
	
}
