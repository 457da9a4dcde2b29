/*
 * Sends progress updates to one ProgressListener, such as a ProgressForwarder, and silently drops
 * them while none is set; setListener(null) stops delivery.
 */
package com.master.pkmaster.music;

public class ProgressRelay {

		OnlineMusicDownloader.ProgressListener listener;
		
		public void notifyUpdate(int progressId, String label, float val){
			if (this.listener != null){
				this.listener.onUpdate(progressId, label, val);
			}
		}
	
		public void notifyUpdate(int progressId, String label, String path){
			if (this.listener != null){
				this.listener.onUpdate(progressId, label, path);
			}
		}

		public void setListener(OnlineMusicDownloader.ProgressListener listener) {
			this.listener = listener;
		}

	}
