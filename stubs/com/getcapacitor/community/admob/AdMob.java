package com.getcapacitor.community.admob;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Stand-in for the AdMob ad plugin, an ad service that is not rebuilt here. MainActivity registers
 * it, so the bridge holds a plugin named "AdMob"; it shows no ads and has no methods, since the
 * app's code calls none.
 */
@CapacitorPlugin(name = "AdMob")
public class AdMob extends Plugin {}
