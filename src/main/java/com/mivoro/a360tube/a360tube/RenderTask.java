/*
 * Renders one horizontal slice of a frame on a worker thread. The constructor copies the shared
 * RenderData and sets the slice's start row, height, target bitmap and task number. run()
 * transforms the source bitmap through its own Transform and reports the slice and its success
 * flag to the parent Transform. Progress and cancel act only on this task's Transform.
 */
package com.mivoro.a360tube.a360tube;

import android.graphics.Bitmap;

class RenderTask implements java.lang.Runnable {

	Transform m_parent;
    RenderData m_data;

	private Bitmap m_origBitmap;
	private Transform m_transform;

	public static final int RENDERING_FINISHED = 123;
	public static final int RENDER_PROGRESS = 124;
	
	RenderTask(Transform parent, RenderData data, Bitmap origBitmap, int ystart, int yhight, Bitmap targetBM, int taskNumber) {
		m_origBitmap = origBitmap;
		m_parent = parent;
		m_transform = new Transform();
        m_data = new RenderData(data);
		m_data.iCurrentY = ystart;
		m_data.iPartHeight = yhight;
		m_data.targetBM = targetBM;
		m_data.iTaskNumber = taskNumber;
	}

	public void run() {

	    boolean bSuccess = m_transform.doTransform(m_data, m_origBitmap);

	    m_parent.addSlice(m_data, bSuccess);
	}

	public int getRenderProgress() {
		synchronized (m_transform.m_iProgress) {
			return m_transform.m_iProgress;
		}
	}

	public void cancel() {
		if (null != m_transform) {
			m_transform.cancel();
		}
	}
}
