/*
 * Dialog for choosing a storage volume, a save type (note, PDF or picture) and a file name, which
 * callers then read back through getFileDir, getFileName, getFilePath and getFileType. onCreate
 * finds the views and wires the type group so each change toggles the encryption section and
 * regenerates a default name. update rebuilds the volume buttons and the name, and it relies on
 * the views that onCreate found. Volume buttons are labelled as local storage or by a name from
 * getUSBNames, which reads storage internals by reflection on API 24 and above and uses a vendor
 * storage manager below that.
 */
package com.obtenor.draw.views;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.obtenor.draw.BaseActivity;
import com.obtenor.draw.MStorageManager;
import com.obtenor.draw.R;
import com.obtenor.paint.PanelManager;
import com.obtenor.paint.utils.StorageManagerUtils;
import com.obtenor.paint.utils.XLog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SavePanelDialog extends AlertDialog {
	
	private RadioGroup mSaveVolumeGroup;
	private RadioGroup mSaveTypeGroup;
	private StorageVolume[] storageVolumes;
	private StorageManager mStorageManager;
	
	private PanelManager mPanelManager = null;
	private EditText mEtFileName;
	private TextView mTvFileLabel;
	private BaseActivity mActivity;
	/**
	 * Set once when the class loads: true only if the vendor MStorageManager class can be found.
	 * getUSBNames checks it before touching that class below API 24.
	 */
	private static boolean jMstarLibs;
	
	public SavePanelDialog(Context context) {
		super(context, R.style.XDialog);
		// The context must be a BaseActivity, or this cast throws ClassCastException.
		mActivity = (BaseActivity)context;

		/** let the dialog interact with the input method */
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	public SavePanelDialog(Context context, PanelManager panelManager) {
		super(context, R.style.XDialog);
		mActivity = (BaseActivity)context;
		mPanelManager = panelManager;

		/** let the dialog interact with the input method */
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
	}
	
	static
	{
		boolean flag = false;
		try {
			Class.forName("com.mstar.android.storage.MStorageManager");
			if (Class.forName("com.mstar.android.storage.MStorageManager") != null) {
				flag = true;
			}
		} catch (Exception e) {
			flag = false;
		}
		jMstarLibs = flag;
	}
	
	/**
	 * Returns the label of the volume mounted at path, starting from the moveable_storage string
	 * as a default. On API 24 and above it matches path against each VolumeInfo's path field,
	 * skipping volumes without an fs UUID. Any reflection failure is swallowed and leaves the
	 * current value, so the result may still be the default.
	 */
	private static String getUSBNames(Context context, String path) {

    	String usbName = context.getString(R.string.moveable_storage);
    	if (Build.VERSION.SDK_INT >=24) {
    		try {
    			StorageManager stor = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
    			Method getVolumes = StorageManager.class.getMethod("getVolumes");
    			List<Object> volumeInfos = (List<Object>) getVolumes.invoke(stor);
    			Class volumeInfoClz = Class.forName("android.os.storage.VolumeInfo");
    			Method getType = volumeInfoClz.getMethod("getType");
    			Method getFsUuid = volumeInfoClz.getMethod("getFsUuid");

    			Field fsLabel = volumeInfoClz.getDeclaredField("fsLabel");
    			Field pathField = volumeInfoClz.getDeclaredField("path");
    			Log.d("paint", "volumeInfos: " + volumeInfos);
    			if (volumeInfos != null) {
    				for (Object volumeInfo : volumeInfos) {
    					String uuid = (String) getFsUuid.invoke(volumeInfo);
    					if (uuid == null) {
    						continue;
    					} else {
    						String lable = (String) fsLabel.get(volumeInfo);
    						String target = (String) pathField.get(volumeInfo);
    						if (path.equals(target)) {
    							usbName = lable;
    							break;
    						}
    					}
    				}
    			}
				// The default string is non-empty, so this fallback runs only when a matching
				// VolumeInfo had a null or empty label.
				if (usbName == null || usbName.isEmpty()) {
					StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
					Method method = sm.getClass().getMethod("getVolumeList");
					StorageVolume[] volumeList = (StorageVolume[]) method.invoke(sm);
					if (volumeList != null) {
						Method getUserLabel = StorageVolume.class.getDeclaredMethod("getUserLabel");
						Method getPath = StorageVolume.class.getDeclaredMethod("getPath");
						for (int i = 0; i < volumeList.length; i++) {
							String path1 = (String) getPath.invoke(volumeList[i]);
							if (path1 != null && path1.equals(path)) {
								return (String) getUserLabel.invoke(volumeList[i]);
							}
						}
					}
				}
			} catch (Exception e) {
    		}
    	} else {
	    	// Below API 24, null is returned when the vendor class is absent or reports no volume
	    	// paths, and updateVolume then falls back to a UUID or counter label.
	    	if (!jMstarLibs) return null;
	    	MStorageManager stor = MStorageManager.getInstance(context);
	    	String[] paths = stor.getVolumePaths();
	    	if (paths == null || paths.length == 0) return null;
	    	File mdfl = new File("proc/mounts");
	    	if (mdfl.exists() && mdfl.isDirectory()) {
	
	    	}
	    	for (int i = 0; i < paths.length; i++) {
	    		String state = stor.getVolumeState(paths[i]);
	    		if (state == null || !state.equals("mounted")) continue;
	    		
	    		String[] ff = path.split("/");
	    		String cp = ff[ff.length - 1];
	
	    		// The label is looked up for the path argument, not paths[i], once for each
	    		// mounted entry.
	    		usbName = stor.getVolumeLabel(path);
	    		if (usbName != null) {
		    		ff = usbName.split(" ");
		    		usbName = "";
	 
		    		// Splitting on single spaces and rejoining drops only trailing spaces, because
		    		// String.split discards trailing empty tokens: "USB DISK  " becomes "USB
		    		// DISK".
		    		for (int j = 0; j < ff.length; j++) {
		    			if (j != ff.length - 1) {
		    				usbName += ff[j] + " ";
		    			} else {
		    				usbName += ff[j];
		    			}
		    		}
	    		}
	    		
	    		if (usbName == null) usbName = context.getString(R.string.external_volume);
	    	}
    	}

    	return usbName;
    }
    
    /**
     * Picture names use "k-mm_s", so 14:05:09 gives "14-05_9"; k runs 1 to 24 and seconds are
     * unpadded. For the note type, a note that already has a path keeps the current text. That
     * branch treats a null mPanelManager as a note without a path.
     */
    private void updateFileName() {
        
        long time = System.currentTimeMillis();
        SimpleDateFormat dataFormat;
        Date curDate = new Date(time);
        if (mSaveTypeGroup.getCheckedRadioButtonId() == R.id.ckb_save_as_picture) {           
            dataFormat = new SimpleDateFormat("k-mm_s");
            String str = dataFormat.format(curDate); 
            mEtFileName.setText(str);
            mTvFileLabel.setText(R.string.dir_name);
        } else if (mSaveTypeGroup.getCheckedRadioButtonId() == R.id.ckb_save_as_pdf) {
            dataFormat = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
            // PDF names add the note_record string and an underscore before a full date and time
            // stamp in the same k-mm_s style.
            String str = mActivity.getResources().getString(R.string.note_record) + "_" + dataFormat.format(curDate);
            mEtFileName.setText(str);
            mTvFileLabel.setText(R.string.file_name);
        } else {
            if (mPanelManager == null || mPanelManager.getNotePath().length() == 0) {
                dataFormat = new SimpleDateFormat("yyyy-MM-dd_k-mm_s");
                String str = mActivity.getResources().getString(R.string.note_record) + "_" + dataFormat.format(curDate);
                mEtFileName.setText(str);
            }
            mTvFileLabel.setText(R.string.file_name);
        }
    }

    /**
     * Returns "<volume path>/<type dir constant><yyyy-MM-dd>" for the checked volume button,
     * looking up storageVolumes at that button's position. The type dir and the date are joined
     * with no separator, so any separator must come from the constant. Returns "" when no button
     * is checked or the checked volume's path lookup throws.
     */
    public String getFileDir() {
    	String path;
    	for (int i = 0; i < mSaveVolumeGroup.getChildCount(); i++) {
            RadioButton rb = (RadioButton) mSaveVolumeGroup.getChildAt(i);
            if(rb.isChecked()) {
            	try {
            		path = StorageManagerUtils.getPath(storageVolumes[i]);
            	} catch (Exception e) {
            		XLog.error("getFileDir", e);
            		continue;
            	}
            	
            	// Note is the default type, so any id other than PDF or picture saves under
            	// NOTE_DIR.
            	String dirType = BaseActivity.NOTE_DIR;
            	switch(mSaveTypeGroup.getCheckedRadioButtonId()) {
                    case R.id.ckb_save_as_pdf:
                        dirType = BaseActivity.PDF_DIR;
                        break; 
                    case R.id.ckb_save_as_picture:
                        dirType = BaseActivity.PICTURE_DIR;
                        break;
                    case R.id.ckb_save_as_note:
                    default:
                        break;
                }
            	long time = System.currentTimeMillis();
                Date curDate = new Date(time);
            	SimpleDateFormat dataFormat = new SimpleDateFormat("yyyy-MM-dd");
            	return path + "/" + dirType + dataFormat.format(curDate);
            }
        }
    	return "";
    }
    
    public String getFileName() {
    	return mEtFileName.getText().toString();
    }
    
    /**
     * When no volume is checked, getFileDir gives "", so the result is "/" followed by the name.
     */
    public String getFilePath() {
    	return getFileDir() + "/" + getFileName();
    }
    
    public String getFileType() {
    	// Notes get ".ncc" and PDFs ".pdf"; pictures get no extension.
    	String type = ".ncc";
    	switch(mSaveTypeGroup.getCheckedRadioButtonId()) {
            case R.id.ckb_save_as_pdf:
                type = ".pdf";
                break; 
            case R.id.ckb_save_as_picture:
                type = "";
                break;
            case R.id.ckb_save_as_note:
            default:
                break;
        }
    	
    	return type;
    }
    

    /**
     * updateVolume always hides the volume group, so after it runs this returns the full
     * save_panel_dialog_height until something shows the group again.
     */
    public int getHeight() {    	  	
    	return getContext().getResources().getDimensionPixelSize(R.dimen.save_panel_dialog_height) 
    			- (mSaveVolumeGroup.getVisibility()==View.VISIBLE ? mSaveVolumeGroup.getHeight() : 0);
    }
    

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		setContentView(R.layout.save_panel_dialog);
		
		/** let the dialog interact with the input method */
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        
        mSaveVolumeGroup = (RadioGroup)findViewById(R.id.save_volume_layout);      
        mSaveTypeGroup = (RadioGroup)findViewById(R.id.save_type_layout);

        mStorageManager = (StorageManager)mActivity.getSystemService(Context.STORAGE_SERVICE);
        mEtFileName = (EditText)findViewById(R.id.save_file_name);
        mTvFileLabel = (TextView)findViewById(R.id.save_file_label);
        
        // Without pro features the note type and encryption options are hidden and picture becomes
        // the checked type. The listener is not attached yet, so update() below produces the first
        // name.
        if(mPanelManager != null && !mPanelManager.canUseProFeature()) {
            findViewById(R.id.ckb_save_as_note).setVisibility(View.GONE);
            findViewById(R.id.encryption_layout).setVisibility(View.GONE);
            ((RadioButton) findViewById(R.id.ckb_save_as_picture)).setChecked(true);
        }
        
        mSaveTypeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {  
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {  
                // Encryption options are shown only for the note type.
                switch(checkedId) {
                    case R.id.ckb_save_as_note:
                        findViewById(R.id.encryption_layout).setVisibility(View.VISIBLE);
                        break;
                    default:
                    	findViewById(R.id.encryption_layout).setVisibility(View.GONE);
                        break;
                }
                
                updateFileName();
            }
        });
        
        update();     
    }


	/**
	 * Shows the note option and encryption section again but leaves the checked type unchanged.
	 */
	public void onUpgrade() {
		findViewById(R.id.ckb_save_as_note).setVisibility(View.VISIBLE);
		findViewById(R.id.encryption_layout).setVisibility(View.VISIBLE);
	}
	
	/**
	 * The volume list is rebuilt before the name. Both steps use views found in onCreate, so this
	 * must not run before it.
	 */
	public void update() {
		updateVolume();
		updateFileName();
	}
	
	/**
	 * Rebuilds one radio button per storage volume from StorageManagerUtils, checks the first
	 * button added and hides the group. A volume whose path or UUID lookup throws is skipped
	 * without a button.
	 */
	public void updateVolume() {
		storageVolumes = StorageManagerUtils.getVolumeList(getContext());
		XLog.dbg("# storagevolumes:" + storageVolumes.length);
        mSaveVolumeGroup.removeAllViews();
        
        int size = mActivity.getResources().getDimensionPixelOffset(R.dimen.radio_button_margin);
        String path = "";
        // path of the last local volume that was added
        String localPath = "";
        RadioButton radio = null;
        if (storageVolumes != null) {
        	int emulatedVolumes = 0;
        	
        	for (StorageVolume volume : storageVolumes) {
        		if (radio != null)
        			radio.setChecked(false);
        		
        		radio = (RadioButton) LayoutInflater.from(mActivity).inflate(R.layout.base_radio_button, null);
				try {
	        		path = StorageManagerUtils.getPath(volume);

					String uuid = StorageManagerUtils.getUuid(volume);

					XLog.dbg("path=" + path + ",uuid:" + uuid);

	        		// These three fixed paths are labelled as local storage. A later local path is
	        		// skipped only when the local path already added is /storage/emulated/0.
	        		if ("/storage/emulated/0".equals(path) || "/mnt/sdcard".equals(path) || "/storage/sdcard".equals(path)) {

	        			if ("/storage/emulated/0".equals(localPath)) continue;

	        			if ("/mnt/sdcard/".equals(localPath)) continue;

	        			localPath = path;
	        			radio.setText(R.string.local_volume);

	        		} else {
						String usbName = null;
						usbName = getUSBNames(getContext(), path);

						// Label priority is the name from getUSBNames, then external_volume plus
						// the UUID, then external_volume plus the count of buttons added so far.
						// For example, after one local button, a volume with no name and no UUID
						// gets suffix 1.
						if (usbName != null && !usbName.isEmpty()) {
							radio.setText(usbName);
						} else if (uuid != null){
							radio.setText(mActivity.getResources().getString(R.string.external_volume) + uuid);
						} else {
							radio.setText(mActivity.getResources().getString(R.string.external_volume) + emulatedVolumes);
						}
	        		}
				} catch (Exception e) {
					XLog.error("getPath", e);
					continue;
				}
        		mSaveVolumeGroup.addView(radio);
        		// The counter grows only after a button is added, so skipped volumes do not
        		// advance the numeric suffix.
        		emulatedVolumes++;
        	}
            
            radio = (RadioButton)mSaveVolumeGroup.getChildAt(0);
            radio.setChecked(true);
        }
        
		mSaveVolumeGroup.setVisibility(View.GONE);
	}
	
	public ViewGroup getRootView() {
		return (ViewGroup)findViewById(R.id.root);
	}
	
}
