/*
 * Routes the macOS application quit request to the admin panel controller, so quitting from the
 * system menu runs its own quit routine.
 */
package com.nortetix.supercontainer.server;

import com.apple.eawt.Application;
import com.apple.eawt.ApplicationAdapter;
import com.apple.eawt.ApplicationEvent;

public class MacApplication {
	
	public MacApplication(final AdminPanelController controller) {
		/** MAC Integration **/
		com.apple.eawt.Application macApp = com.apple.eawt.Application.getApplication();

		macApp.addApplicationListener(new ApplicationAdapter() {
			// Overrides only the quit hook; the adapter leaves the other application events
			// unhandled.
			public void handleQuit(ApplicationEvent e) {
				controller.doQuit();
			}
		});
	}
}
