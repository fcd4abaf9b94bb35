package com.wms.youtubeuploader.sdk.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.mivoro.a360tube.a360tube.R;

import java.io.File;

/**
 * Stand-in for the YouTube uploader SDK's upload screen: the SDK is served by no registry here and
 * its sign-in and upload service is not rebuilt. It shows the file of the UPLOAD_FILE extra and
 * that file's size, says that the upload service is not present, uploads nothing and reports no
 * success.
 */
public class UploadVideoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String strFile = getIntent().getStringExtra("UPLOAD_FILE");

        TextView tv = new TextView(this);
        tv.setPadding(32, 32, 32, 32);
        tv.setText(getString(R.string.players_upload_file, strFile, new File(strFile).length())
                + "\n\n" + getString(R.string.players_upload_no_service));
        setContentView(tv);
    }
}
