package com.ellazo.android.exp.fido.asm.api.task;

import android.os.Bundle;

/**
 * Super interface of the ASM tasks that run stage by stage
 */
public interface ASMTask {
	/**
	 * Called once per stage; current_stage picks the step to run and input carries the result
	 * handed back by the previous step, if any.
	 */
	public void executeTask(int current_stage, Bundle input);
}
