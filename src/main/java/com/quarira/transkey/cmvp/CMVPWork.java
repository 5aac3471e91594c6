/*
 * Adapts a BackWork_Type job to the WorkerBase worker: doWork runs the job and then posts message
 * 0 to the inherited handler, and updateGUI forwards to the same job, so the job must be set
 * through the constructor or setWork before either runs.
 */
package com.quarira.transkey.cmvp;

import android.content.Context;
import android.os.Message;

public class CMVPWork extends WorkerBase {
	BackWork_Type work;
	public Boolean working;

	public CMVPWork(Context context) {
		super(context);
		work = null;
		working = Boolean.valueOf(false);
	}
	
	public CMVPWork(Context context, BackWork_Type backWork) {
		super(context);
		work = null;
		working = Boolean.valueOf(false);
		work = backWork;
	}

	@Override
	public void StartWork(boolean flag) {
		super.StartWork(flag);
	}

	@Override
	public void doHandleMsg(Message message) {
		if(message.what != 0) {
			return;
		}
	}

	@Override
	public void doWork() {
		this.working = false;
		work.doWork();
		handler.sendEmptyMessage(0);
	}

	public void setWork(BackWork_Type backWork) {
		work = backWork;
	}

	@Override
	public void updateGUI() {
		work.updateGUI();
	}
}
