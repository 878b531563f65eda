package au.com.valbera.customer.util;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;

import au.com.valbera.customer.Const;
import au.com.valbera.customer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission helpers: check, request, interpret results and explain denials to the user.
 */
public class PermissionUtils {



	/**
	 * essential rights
	 */
	public final static int REQUESTCODE_MULTI = 1;
	/**
	 * Request codes tell results apart in onRequestPermissionsResult, so each must stay distinct.
	 */
	public final static int REQUESTCODE_CAMERA = 2;
	public final static int REQUESTCODE_CONTACTS = 3;
	public final static int REQUESTCODE_LOCATION = 4;
	public final static int REQUESTCODE_CALL_PHONE = 5;

	/**
	 * Requested together as the permissions the app requires.
	 */
	public static final String permissionMust[] = new String[]{Manifest.permission.READ_PHONE_STATE,Manifest.permission.WRITE_EXTERNAL_STORAGE};

	public static final String permissionCamera[] = new String[]{Manifest.permission.CAMERA};

	/**
	 * contacts
	 */
	public static final String permissionContacts[] = new String[]{Manifest.permission.READ_CONTACTS};

	public static final String permissionPhone[] = new String[]{Manifest.permission.CALL_PHONE};

	public static final String permissionLocation[] = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION};

	


	/**
	 * Receives the outcome for a request code; exactly one method is called per non-empty result.
	 */
	public interface PermissionGrant {
		void onPermissionGranted(int requestCode);
		void onPermissionFailure(int requestCode);
	}


	/**
	 * Reports granted only if every entry is PERMISSION_GRANTED; any denial reports failure. An
	 * empty result or a null activity calls neither method. permissionGrant must be non-null when
	 * results exist.
	 */
	public static void requestPermissionsResult(Activity activity, int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, PermissionGrant permissionGrant) {
		if (activity == null) {
			return;
		}
		if (grantResults.length == 0) {
			return;
		}
		if (grantResults.length == 1) {
			if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				permissionGrant.onPermissionGranted(requestCode);
			}else{
				permissionGrant.onPermissionFailure(requestCode);
			}
		}else{
			// Collects the denied permissions, though only the count is used.
			List<String> deniedPermissions = new ArrayList<>();
			for (int i = 0; i < grantResults.length; i++) {
				if (grantResults[i]!= PackageManager.PERMISSION_GRANTED) {
					deniedPermissions.add(permissions[i]);
				}
			}


			if (deniedPermissions.size() == 0) {
				permissionGrant.onPermissionGranted(requestCode);
			} else {
				permissionGrant.onPermissionFailure(requestCode);
			}
			deniedPermissions.clear();
		}
	}

	/**Set permissions
	 * @param act needs to set the permission parent activity
	 * @param permissions permission string array
	 * @param requestCode  Request code,  results may be received
     */
	
	public static boolean setPermission(Activity act, String[] permissions, int requestCode) {
		// Returns true if all are already granted or the API level is below 23, where permissions
		// are granted at install. Returns false once a request is started; its result arrives with
		// requestCode. The whole array is requested, including granted entries.
		boolean flag = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { 
			List<String> failPermission = checkPermissions(act,permissions);
			// null means a single permission that is already granted.
			if (null != failPermission && !failPermission.isEmpty())
			{
				requestPermission(act,permissions, requestCode);
				flag = false;
			}
		} else {
            flag = true;
        }
		if(flag)
		{
			return true;
		}
		return false;
	}

	// ================================================================================

	  /**
	   * In permission authorization failed, determine if the need to popup user notification permissions are needed
	   * @param act
	   * @param permissions
	   * @return 
	   */  
	public static List<String> shouldShowReminder(Activity act, String[] permissions) {
		// Returns the permissions for which Android advises showing a rationale; the list is empty
		// if there are none.
		List<String> permiss = new ArrayList<>();
		for(String per : permissions)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(act, per))//If you feel popping requires a dialog box, might do something here, not pop show on demand, when false, it was among the first request permissions.
			{
				permiss.add(per);
			}
		}
		return permiss;

	}


	/**
	 * A single granted permission returns null, while several granted return an empty list, so
	 * callers must treat both as all granted. An empty array gives an empty list.
	 */
	public static List<String> checkPermissions(Activity context, String[] permissions) {
		List<String> failPermission = new ArrayList<>();			
		if(permissions.length==1)
		{
			if (ActivityCompat.checkSelfPermission(context, permissions[0]) != PackageManager.PERMISSION_GRANTED) {
				failPermission.add(permissions[0]);  
			}
			else {
				return null;
			}						
		}
		else
		{
			for(int i=0;i<permissions.length;i++)
			{
				if(ActivityCompat.checkSelfPermission(context, permissions[i])!= PackageManager.PERMISSION_GRANTED)
					failPermission.add(permissions[i]);  
			}
		}
		return failPermission;
	}






	public static void requestPermission(Activity act, String[] permissions, int requestCode) {
		ActivityCompat.requestPermissions(act, permissions, requestCode);
	}
	
	public static void showRightsToast(String[] permissions,Activity act) {
		List<String> failPermission = PermissionUtils.checkPermissions(act, permissions);
		if (null == failPermission || failPermission.isEmpty())
		{
			return;
		}
		else
		{
			String permission_set="";
			for (String fail : failPermission) 
			{
				// A permission not listed here adds no text.
				if (Manifest.permission.CAMERA.equals(fail)){  
					permission_set+=act.getString(R.string.rights_hint_camera_fail);
				}    
				if (Manifest.permission.READ_PHONE_STATE.equals(fail)){  
					permission_set+=act.getString(R.string.rights_hint_rps_fail);
				}
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(fail)){
					permission_set+=act.getString(R.string.rights_hint_wes_fail);
				}
				if (Manifest.permission.READ_CONTACTS.equals(fail)){  
					permission_set+=act.getString(R.string.rights_hint_rs_fail);
				}
				if (Manifest.permission.ACCESS_COARSE_LOCATION.equals(fail)){
					permission_set+=act.getString(R.string.rights_hint_location_fail);
				}
				
				if (Manifest.permission.CALL_PHONE.equals(fail)){
					permission_set+=act.getString(R.string.rights_hint_call_phone_fail);
				}
			}
			

				UIUtils.showToast(act, permission_set);
		}
	}
	
	/**
	 * none permissions, get to settings page
	 * @param permissions permission array
	 * @param act parent activity
	 */
	public static void showRightsAlertToSettings(String[] permissions,Activity act) {
		List<String> failPermission = PermissionUtils.checkPermissions(act, permissions);
		if (null == failPermission || failPermission.isEmpty())
		{
			return;
		}
		else
		{
			// Only the camera, phone state and storage permissions add a description here.
			String permission_set=act.getString(R.string.rights_hint);
			//while loop the failure set of permissions for each corresponding string describes each of these permissions
			for (String fail : failPermission) 
			{
				if (Manifest.permission.CAMERA.equals(fail)){  
					permission_set+=act.getString(R.string.rights_hint_camera);
				}    
				if (Manifest.permission.READ_PHONE_STATE.equals(fail)){  
					permission_set+=act.getString(R.string.rights_hint_read_phone_state);
				}
				if (Manifest.permission.WRITE_EXTERNAL_STORAGE.equals(fail)){
					permission_set+=act.getString(R.string.rights_hint_write_external_storage);
				}
			}
			
			permission_set+=act.getString(R.string.rights_hint_end);

				UIUtils.showSystemDialog(act, R.string.dialog_rights, permission_set, R.string.dialog_cancel, R.string.setting, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent();   
						 // Opens this app's page in system settings. Request code 130 comes back
						 // through onActivityResult.
						 intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);  
		                 Uri uri = Uri.fromParts("package", act.getPackageName(), null);  
		                 intent.setData(uri);  
		                 act.startActivityForResult(intent, Const.REQUEST_CODE_PERMISSION); 
						
					}
				}, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Declining closes the activity.
						act.finish();
					}
				});
		}
	}
}
