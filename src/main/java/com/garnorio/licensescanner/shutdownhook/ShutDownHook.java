/*
 * Sends an email when run, using the settings given at construction and read only at run time.
 */
package com.garnorio.licensescanner.shutdownhook;

import com.garnorio.licensescanner.conf.Settings;
import com.garnorio.licensescanner.email.EmailWorker;

public class ShutDownHook implements Runnable {
	
	private Settings settings;
	
	public ShutDownHook(Settings settings) {
		this.settings = settings;
	}

	@Override
	public void run(){
		// The subject has the form "program/process on host shutting down". The body names a fixed
		// "lscand" and the host.
		EmailWorker.sendEmail(settings, 
				settings.getProgramName()+"/"+settings.getProcessName()+" on " + settings.getLocalHostName() + " shutting down", 
				"lscand on " + settings.getLocalHostName() + " shutting down");
	}
}
