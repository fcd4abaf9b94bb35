/*
 * A file-browser screen built on FilebrowserULTRAActivity that either opens what the user taps or,
 * in video-pick mode, hands a chosen video file back to the caller. The browse mode and start path
 * come from the launching intent's extras, and they are read before the superclass sets itself up.
 * Taps go to OnclickOperation: folders are listed, ZIP files get an extract menu, and audio and
 * PDF files go to an outside viewer with an in-app fallback. Other files pass through respond(),
 * which may set RESULT_OK and finish; if it does not, they are opened with ACTION_VIEW. cancel()
 * returns RESULT_CANCELED through the same intent.
 */
package com.garrotix.filebrowser;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.garrotix.musicplayer.PlayerActivity;

import java.io.File;

public class BrowserActivity extends FilebrowserULTRAActivity {
	private static final String TAG = BrowserActivity.class.getSimpleName();
    /**
     * Holds one of the PICK_* codes; only PICK_VIDEO_FILE changes behaviour, in respond() and
     * filterByExtension().
     */
    private int m_browserType = PICK_ANY_FILE;
    /**
     * Starts as the path from the FILE_NAME extra and later holds the last non-special file
     * tapped; cancel() and respond() send it back.
     */
    private String m_strFileName = "";

    public static final int PICK_ANY_FILE = 1000;
    public static final int PICK_VIDEO_FILE = 1001;
    public static final int PICK_AUDIO_FILE = 1002;
    public static final int PICK_IMAGE_FILE = 1003;
    public static final int PICK_DIR = 1004;
    public static final String BROWSER_TYPE = "BrowserType";
    public static final String FILE_NAME = "FileName";
    public static final String DIR_NAME = "dir";

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        // The extras are read before super.onCreate so the mode and path are already set when the
        // superclass runs.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            m_browserType = bundle.getInt(BROWSER_TYPE);
            m_strFileName = bundle.getString(FILE_NAME);
        }

        super.onCreate(savedInstanceState);

        if (actionBar != null) {
            actionBar.setTitle("360Tube Explorer");
        }

        File intentFile = new File(m_strFileName);
        // A path that is missing or unreadable is replaced by the public DCIM folder, which is
        // then listed; a valid path is not listed here.
        if (!intentFile.exists() || !intentFile.canRead()) {
        	m_strFileName = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
            getFileList(m_strFileName);
        }
    }
    
    @Override
    public void manageUi() 
    {
    	findViewById(R.id.bottomFlipper).setVisibility(View.GONE);
    	findViewById(R.id.ub_main_bottom_button_layout).setVisibility(View.VISIBLE);
    	
		// The listener calls cancel() on every touch event it receives, not just on a finished
		// tap, and returning true consumes the event.
		findViewById(R.id.ub_main_cancel_button).setOnTouchListener(new View.OnTouchListener() 
		{
			@Override
			public boolean onTouch(View view,MotionEvent event) 
			{
				cancel();
				return true;
			}
		});
		
		findViewById(R.id.ub_main_next_button).setVisibility(View.GONE);
    }

    @Override
	public void OnclickOperation(String pathofselecteditem) 
	{
		File selectedFile = new File(pathofselecteditem);
		String ext = getFileExtension(pathofselecteditem);
		// Both branches list the folder; only a readable folder clears searchflag first.
		if (selectedFile.isDirectory()) {

			if (selectedFile.canRead()) 
			{
				searchflag = false;
				getFileList(pathofselecteditem);
			} 
			else 
			{
				getFileList(pathofselecteditem);
			}
		} 
		else if(ext.equalsIgnoreCase(".zip"))
		{
			final File file = selectedFile;
			// The chosen index picks the action: 0 extracts into the current folder, 1 asks for a
			// target path, and 2 hands the archive to another app.
			CharSequence[] listitems={"Extract here","Extract to","More Options"};
			AlertDialog.Builder zip_select = new AlertDialog.Builder(this);
			zip_select.setTitle("Options");
			zip_select.setItems(listitems,
			      new DialogInterface.OnClickListener() {

				@Override
			       public void onClick(DialogInterface dialog, int item) {
					switch(item){
					    case 0:
					    	ExtractManager extract=new ExtractManager(BrowserActivity.this);
							extract.extract(file.getAbsoluteFile(),currentdir);
					    	break;
					    case 1:
					    	LayoutInflater factory = LayoutInflater.from(BrowserActivity.this);
							final View zipdialog = factory.inflate(R.layout.extract_input, null);
							final AlertDialog alert = new AlertDialog.Builder(BrowserActivity.this).create();
							alert.setTitle("Extract file");
							alert.setView(zipdialog);
							alert.setIcon(R.drawable.zip);
							alert.setButton("Okay", new	DialogInterface.OnClickListener() 
							{
								
								public void onClick(DialogInterface dialog,
										int which) {
									EditText savelocationfield = alert
											.findViewById(R.id.savetext);

									// When the box is checked, the typed path is replaced by the
									// archive's own folder before it is read.
									CheckBox chk_current = alert.findViewById(R.id.check_current);
									if (chk_current.isChecked()) {
										savelocationfield.setText(file.getParent());
									}
									String saveloc = savelocationfield.getText().toString();
									
									File f =  new File(saveloc);
									// Extraction runs only if the target path already exists, but
									// the target path is listed either way.
									if (f.exists())
									{
										ExtractManager extract=new ExtractManager(BrowserActivity.this);
									    extract.extract(file.getAbsoluteFile(),saveloc);
									}
									else
									{
										
										showMessage("Path doesn't exist");
									}
								
										getFileList(saveloc);

								}});
							alert.setButton2("Cancel",
									new DialogInterface.OnClickListener() 
							{
										
										public void onClick(
												DialogInterface dialog, int which) {
											alert.dismiss();

										}
									});
							alert.show();
					    	break;
					    case 2:
					    	Intent intent = new Intent();
							intent.setAction(android.content.Intent.ACTION_VIEW);
							intent.setDataAndType(Uri.fromFile(file), "application/zip");
							// A failure to start the viewer, such as no matching app, only shows a
							// message.
							try {
								startActivity(intent);
							} catch (Exception e) {
								showMessage("No application to open Zip file");
							}
							break;
					}
					
				
				}}).create().show();
		}
		else if(ext.equalsIgnoreCase(".mp3") || ext.equalsIgnoreCase(".wav")){
			try{
				Intent intent = new Intent();
				intent.setAction(android.content.Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(selectedFile), "audio/*");
				startActivity(intent);
			}catch(Exception e){
				// Fallback when no outside app accepts the file: the built-in player gets both the
				// file URI as a string and the absolute path.
				Intent intent = new Intent(this, PlayerActivity.class);
				Bundle bundle = new Bundle();
				bundle.putString("path", String.valueOf(Uri.fromFile(selectedFile)));
				bundle.putString("filePath", selectedFile.getAbsolutePath());
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
		else if (ext.equalsIgnoreCase(".pdf")){
			Intent intent = new Intent();
			intent.setAction(android.content.Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(selectedFile), "application/pdf");
			try{
				startActivity(intent);
			}catch(Exception e){
			    // The in-app PDF viewer takes the raw path under its own extra key.
			    Intent intent1 = new Intent(this, PDFViewer.class);
			    intent1.putExtra("net.sf.andpdf.extra.PDFFILENAME", pathofselecteditem);
		        startActivity(intent1);
			}
		}else{
			// The path must be stored before respond(), which reads m_strFileName.
			m_strFileName = pathofselecteditem;
			if (!respond())
			{
				String mimetype = MimeTypes.getMimeType(selectedFile.getName());
				
				Intent intent = new Intent();
		    	intent.setAction(android.content.Intent.ACTION_VIEW);
		    	// From Android N on, a content URI is built from the app's package name plus
		    	// ".provider", with the absolute file path as its path, and the receiver is given
		    	// read permission; older versions use a plain file URI.
		    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
						Context context = this.getApplicationContext();
	            
						Uri uri = (new Uri.Builder())
								.scheme("content")
								.authority(context.getPackageName() + ".provider")
								.path(m_strFileName)
								.build();
						intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
						intent.setDataAndType(uri, mimetype);
					} else {
						intent.setDataAndType(Uri.fromFile(selectedFile), mimetype);
					}
				try
				{
		    	    startActivity(intent); 
		    	}
		    	catch (Exception e) 
		    	{ 
		    		Toast.makeText(this, "No application to open file", Toast.LENGTH_SHORT).show();
		    	} 
			}
		}
	}
    
    /**
     * Returns true only in PICK_VIDEO_FILE mode for a file whose extension FileUtils counts as
     * video. In that case it puts the path into the launching intent as FILE_NAME, sets RESULT_OK,
     * and finishes. Any other mode or file returns false, so the caller opens the file instead.
     */
    private boolean respond()
    {
    	if (m_browserType == PICK_ANY_FILE)
    	{
    		return false;
    	}
    	else if (m_browserType == PICK_DIR)
    	{
    		return false;
    	}
    	else if (m_browserType == PICK_AUDIO_FILE)
    	{
    		return false;
    	}
    	else if (m_browserType == PICK_IMAGE_FILE)
    	{
    		return false;
    	}
    	else if (m_browserType == PICK_VIDEO_FILE)
    	{
    		String strExt = FileUtils.getFileExt(m_strFileName);
        	if (!FileUtils.isExtVideo(strExt))
        		return false;
    		Intent intent = getIntent();
            intent.putExtra(FILE_NAME, m_strFileName);
            // When this activity is hosted inside a parent activity, the result goes to the
            // parent.
            if (getParent() == null)
            {
            	setResult(RESULT_OK, intent);
            }
            else
            {
            	getParent().setResult(RESULT_OK, intent);
            }
            finish();

        	return true;
    	}
    	
    	return false;
    }
    
    private void cancel()
    {
    	// The cancel result still carries FILE_NAME: the start path, or the last file tapped.
    	Intent intent = getIntent();
        intent.putExtra(FILE_NAME, m_strFileName);
        if (getParent() == null)
        {
        	setResult(RESULT_CANCELED, intent);
        }
        else
        {
        	getParent().setResult(RESULT_CANCELED, intent);
        }
        finish();
    }

    @Override
    public boolean filterByExtension(File file)
    {
    	// In video mode, returns true for any non-directory file whose extension is not video, and
    	// false for directories and video files. In every other mode it returns false for all
    	// files.
    	if (m_browserType == PICK_VIDEO_FILE)
    	{
    		if (file.isDirectory())
    			return false;
    		String strFileName = file.getName();
    		String strExt = FileUtils.getFileExt(strFileName);
    		return !FileUtils.isExtVideo(strExt);
    	}
    	else
    	{
    		return false;
    	}
    }

}
