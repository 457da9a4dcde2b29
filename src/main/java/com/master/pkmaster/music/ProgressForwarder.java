/*
 * Implements the downloader's ProgressListener by passing each update unchanged to an
 * UpdateListener; while no listener is set, updates are dropped. setListener can swap or clear the
 * target at any time.
 */
package com.master.pkmaster.music;

public class ProgressForwarder implements OnlineMusicDownloader.ProgressListener {

	UpdateListener listener;
	
	@Override
	public void onUpdate(int progressId, String label, float val) {
		if (listener != null){
			listener.onUpdate(progressId, label, val);
		}
	}

	@Override
	public void onUpdate(int progressId, String label, String msg) {
		if (listener != null){
			listener.onUpdate(progressId, label, msg);
		}
	}
	
	public void setListener(UpdateListener listener) {
		this.listener = listener;
	}

	public interface UpdateListener {
		void onUpdate(int progressId, String label, float val);
		void onUpdate(int progressId, String label, String message);
	}

}
