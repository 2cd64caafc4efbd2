// @AppName METV_Diversion
// @AppTitle METV
// @AppVersion 1.0.0
// @AppIcon /apps/metv_diversion.png
// @Signature METV-signer-public-key
// Stand-in mini app served by the discovery stand-in (stubs/com/pelravo/discovery/DiscoveryServer.java).
jJsvRuntimeBridge.notifyPageLoaded();
