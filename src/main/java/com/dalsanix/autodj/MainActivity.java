/*
 * Registers both plugins before the bridge loads, then installs the header-adding client and
 * reloads so the start page gets the headers.
 */
package com.dalsanix.autodj;

import com.getcapacitor.BridgeActivity;

public final class MainActivity extends BridgeActivity {
	@Override
	protected void load() {
		registerPlugin(ExportFilesPlugin.class);
		registerPlugin(MusicFolderPlugin.class);
		super.load();
		bridge.setWebViewClient(new CrossOriginIsolatedWebViewClient(bridge));
		bridge.reload();
	}
}
