/*
 * Opens the PDF named by the extra with the platform PdfRenderer, draws page 0 into a bitmap at
 * the page's own size, and on each tap draws the next page until the last, after which taps do
 * nothing. The renderer stays open for the life of the activity and is closed in onDestroy. If the
 * file cannot be opened, a toast shows and the activity finishes.
 */
package com.garrotix.filebrowser;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.IOException;

/** Shows the pages of a PDF file, one at a time; a tap turns to the next page. */
public class PDFViewer extends AppCompatActivity {
	private PdfRenderer renderer;
	private ImageView pageView;
	private int page;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pdf_viewer);
		pageView = findViewById(R.id.pdf_page);
		String fileName = getIntent().getStringExtra("net.sf.andpdf.extra.PDFFILENAME");
		setTitle(new File(fileName).getName());
		try {
			renderer = new PdfRenderer(ParcelFileDescriptor.open(new File(fileName), ParcelFileDescriptor.MODE_READ_ONLY));
		} catch (IOException e) {
			Toast.makeText(this, "Cannot open " + fileName, Toast.LENGTH_SHORT).show();
			finish();
			// Stops onCreate before showPage, which needs the renderer.
			return;
		}
		showPage(0);
		pageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// page is zero-based, so a 3-page file moves 0 to 1 to 2 and then stays.
				if (page + 1 < renderer.getPageCount()) {
					showPage(page + 1);
				}
			}
		});
	}

	private void showPage(int index) {
		// PdfRenderer allows one open page at a time, so each page is closed right after
		// rendering.
		PdfRenderer.Page current = renderer.openPage(index);
		Bitmap bitmap = Bitmap.createBitmap(current.getWidth(), current.getHeight(), Bitmap.Config.ARGB_8888);
		// Rendering draws only the page content, so the bitmap is made white first; otherwise
		// blank areas would stay transparent.
		bitmap.eraseColor(Color.WHITE);
		current.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
		current.close();
		pageView.setImageBitmap(bitmap);
		page = index;
	}

	@Override
	protected void onDestroy() {
		// Null when opening failed and the activity finished early.
		if (renderer != null) {
			renderer.close();
		}
		super.onDestroy();
	}
}
